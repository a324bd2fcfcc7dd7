// Stand-in for the User Messaging Platform's ConsentInformation: consent is required in the
// EU/EEA, the UK and Switzerland (by the default Locale's country) until a consent form was
// dismissed. Updates answer at once on the caller's thread.
package com.google.android.ump;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {

	public static final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private static final List<String> CONSENT_COUNTRIES = Arrays.asList(
			"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE",
			"IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK",
			"IS", "LI", "NO", "GB", "CH");

	private int consentStatus = ConsentStatus.UNKNOWN;
	boolean formDismissed;

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		if (formDismissed)
			consentStatus = ConsentStatus.OBTAINED;
		else if (CONSENT_COUNTRIES.contains(Locale.getDefault().getCountry()))
			consentStatus = ConsentStatus.REQUIRED;
		else
			consentStatus = ConsentStatus.NOT_REQUIRED;
		// onFailure is never called here; the SDK calls it when the update cannot be fetched.
		onSuccess.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	public boolean isConsentFormAvailable() {
		return consentStatus != ConsentStatus.UNKNOWN;
	}
}
