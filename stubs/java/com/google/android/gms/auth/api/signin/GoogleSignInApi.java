// Stand-in for Google Play services' GoogleSignInApi: signing in picks the device's Google
// account (type com.google); the pick is kept in preferences, and silent sign-in answers it
// while that account is on the device.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {

    private static final String ACCOUNT_TYPE = "com.google";

    public Intent getSignInIntent(GoogleApiClient client) {
        Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            prefs(client.getContext()).edit().putString("account", accounts[0].name).apply();
        }
        return AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                null, null, null, null);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String picked = prefs(client.getContext()).getString("account", null);
        GoogleSignInAccount signedIn = null;
        for (Account account : AccountManager.get(client.getContext()).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(picked)) {
                signedIn = new GoogleSignInAccount(account.name);
            }
        }
        return new OptionalPendingResult<>(new GoogleSignInResult(signedIn));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
