// Stand-in for Google Play services auth: the token is made from the account name.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
	/**
	 * Never throws, unlike Play services, which can throw IOException or GoogleAuthException.
	 */
	public static String getToken(Context context, String accountName, String scope) {
		return "token-" + accountName;
	}

	public static void invalidateToken(Context context, String token) {}
}
