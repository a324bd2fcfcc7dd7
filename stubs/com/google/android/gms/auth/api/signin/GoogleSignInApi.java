// Stand-in for Google Sign-In's GoogleSignInApi. The sign-in screen's result intent names the
// chosen account in EXTRA_ACCOUNT beside the scopes of its sign-in intent, or none where the
// person cancelled. A result without an intent gives no GoogleSignInResult at all.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import java.util.Arrays;

public class GoogleSignInApi {

	public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null)
			return null;
		String email = data.getStringExtra(EXTRA_ACCOUNT);
		if (email == null)
			return new GoogleSignInResult(null, new Status("Sign-in was cancelled"));

		String[] uris = data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES);
		GoogleSignInAccount account = new GoogleSignInAccount(email,
				GoogleSignIn.scopes(Arrays.asList(uris == null ? new String[0] : uris)));
		// The method has no context: the account is kept in the preferences of this process's app.
		GoogleSignIn.setLastSignedInAccount(ActivityThread.currentApplication(), account);
		return new GoogleSignInResult(account, new Status("Signed in"));
	}
}
