// Stand-in for the User Messaging Platform's entry point: one ConsentInformation per app. A
// consent form arrives later on the main thread, as one fetched from a server would.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
		ConsentForm form = new ConsentForm(getConsentInformation(context));
		// onFailure is never called here; the SDK calls it when no form can be loaded.
		new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(form));
	}
}
