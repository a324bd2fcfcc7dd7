// Stand-in for Google Sign-In's GoogleSignInAccount: an email and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * The library's account also holds an id, a display name and tokens.
 */
public class GoogleSignInAccount {

	private final String email;
	private final Set<Scope> grantedScopes;

	GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
		this.email = email;
		this.grantedScopes = grantedScopes;
	}

	public String getEmail() {
		return email;
	}

	public Set<Scope> getGrantedScopes() {
		return grantedScopes;
	}
}
