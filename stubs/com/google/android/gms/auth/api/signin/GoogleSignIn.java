// Stand-in for Google Sign-In's GoogleSignIn: the account last signed in on this app is kept in
// the app's own preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

	private static final String PREFS = "google_sign_in";

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String email = prefs.getString("email", null);
		if (email == null)
			return null;
		return new GoogleSignInAccount(email, scopes(prefs.getStringSet("scopes", Collections.emptySet())));
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	/** Remembers the account as the last signed-in one, or forgets it where it is null. */
	static void setLastSignedInAccount(Context context, GoogleSignInAccount account) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
		if (account != null) {
			Set<String> uris = new HashSet<>();
			for (Scope scope : account.getGrantedScopes())
				uris.add(scope.getScopeUri());
			editor.putString("email", account.getEmail()).putStringSet("scopes", uris);
		}
		editor.apply();
	}

	static Set<Scope> scopes(Iterable<String> uris) {
		Set<Scope> scopes = new HashSet<>();
		for (String uri : uris)
			scopes.add(new Scope(uri));
		return scopes;
	}
}
