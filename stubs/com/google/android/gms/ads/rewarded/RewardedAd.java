// Stand-in for Google Mobile Ads' RewardedAd: loads at once on the caller's thread; what show()
// does (shown, reward, dismissed) is posted to the main thread, as a person closing the ad would.
// An ad expires an hour after its load and then fails to show.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

	/** What every ad unit of the stand-in grants. */
	private static final RewardItem REWARD = new RewardItem(10, "coins");

	private static final long EXPIRY_MS = 60 * 60 * 1000;

	private final long loadedAt = SystemClock.elapsedRealtime();
	private FullScreenContentCallback fullScreenContentCallback;

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		LoadAdError error = LoadAdError.checkAdUnitId(adUnitId);
		if (error == null)
			callback.onAdLoaded(new RewardedAd());
		else
			callback.onAdFailedToLoad(error);
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.fullScreenContentCallback = callback;
	}

	/**
	 * The activity is ignored here, while the library opens its full-screen ad from it.
	 */
	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		FullScreenContentCallback callback = fullScreenContentCallback;
		Handler main = new Handler(Looper.getMainLooper());
		if (SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MS) {
			main.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError("The ad has expired")));
			return;
		}
		main.post(callback::onAdShowedFullScreenContent);
		main.post(() -> listener.onUserEarnedReward(REWARD));
		main.post(callback::onAdDismissedFullScreenContent);
	}
}
