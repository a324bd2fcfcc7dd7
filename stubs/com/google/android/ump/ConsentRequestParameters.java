// Stand-in for the User Messaging Platform's ConsentRequestParameters: the stand-in's consent
// does not depend on them.
package com.google.android.ump;

public class ConsentRequestParameters {

	public static class Builder {

		public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
