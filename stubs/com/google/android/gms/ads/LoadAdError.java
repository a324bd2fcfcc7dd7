// Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

	public LoadAdError(String message) {
		super(message);
	}

	/** Null for an ad unit id of the form ca-app-pub-digits/digits, else an invalid request. */
	public static LoadAdError checkAdUnitId(String adUnitId) {
		if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+"))
			return null;
		return new LoadAdError("Invalid ad unit id: " + adUnitId);
	}
}
