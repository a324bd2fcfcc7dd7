// Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	public LoadAdError(int code, String message) {
		super(code, message);
	}

	/** Null for an ad unit id of the form ca-app-pub-digits/digits, else an invalid request. */
	public static LoadAdError checkAdUnitId(String adUnitId) {
		if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+"))
			return null;
		return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId);
	}
}
