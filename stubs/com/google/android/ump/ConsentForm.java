// Stand-in for the User Messaging Platform's ConsentForm: show() is the person dismissing it at
// once. It writes no IABTCF_* values; a consent tool would.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {

	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}

	private final ConsentInformation consentInformation;

	ConsentForm(ConsentInformation consentInformation) {
		this.consentInformation = consentInformation;
	}

	public void show(Activity activity, OnConsentFormDismissedListener listener) {
		consentInformation.formDismissed = true;
		listener.onConsentFormDismissed(null);
	}
}
