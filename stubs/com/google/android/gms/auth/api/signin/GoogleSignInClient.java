// Stand-in for Google Sign-In's GoogleSignInClient. The sign-in screen itself is not rebuilt:
// getSignInIntent names it and the scopes it is asked for.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.SCOPES";

	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	/**
	 * Answers from the stored account alone, while the library's silent sign-in may contact Play
	 * services.
	 */
	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		return new Task<>(account, account == null ? new IllegalStateException("Sign-in required") : null);
	}

	public Intent getSignInIntent() {
		Scope[] scopes = options.getScopeArray();
		String[] uris = new String[scopes.length];
		for (int i = 0; i < scopes.length; i++)
			uris[i] = scopes[i].getScopeUri();
		return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, uris);
	}

	public Task<Void> signOut() {
		GoogleSignIn.setLastSignedInAccount(context, null);
		return new Task<>(null, null);
	}
}
