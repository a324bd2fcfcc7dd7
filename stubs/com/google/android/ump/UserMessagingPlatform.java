// Stand-in for the User Messaging Platform's entry point: one ConsentInformation per app.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	private static Context app;
	private static ConsentInformation consentInformation;

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null || app != context.getApplicationContext()) {
			app = context.getApplicationContext();
			consentInformation = new ConsentInformation();
		}
		return consentInformation;
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
			OnConsentFormLoadFailureListener onFailure) {
		onSuccess.onConsentFormLoadSuccess(new ConsentForm(getConsentInformation(context)));
	}
}
