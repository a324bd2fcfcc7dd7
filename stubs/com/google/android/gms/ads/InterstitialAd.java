// Stand-in for Google Mobile Ads' InterstitialAd (19.x): loads at once on the caller's thread;
// what show() does is posted to the main thread, as a person closing the ad would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Passes or fails by the form of the ad unit id alone, while the library asks the ad network.
	 */
	public void loadAd(AdRequest request) {
		LoadAdError error = LoadAdError.checkAdUnitId(adUnitId);
		loaded = error == null;
		if (loaded)
			adListener.onAdLoaded();
		else
			adListener.onAdFailedToLoad(error);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		Handler main = new Handler(Looper.getMainLooper());
		main.post(adListener::onAdOpened);
		main.post(adListener::onAdClosed);
	}
}
