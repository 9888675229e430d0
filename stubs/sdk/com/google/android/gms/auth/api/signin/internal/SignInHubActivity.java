// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (play-services-auth):
// the Google sign-in screen. It signs in the device's first Google account (AccountManager, type
// com.google) at once and finishes with RESULT_OK: the account's name as e-mail, an id that stays
// the same for that account and a fresh id token. Without such an account it finishes with
// RESULT_CANCELED, so the caller's result handling takes its failure path.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            String name = accounts[0].name;
            Intent result = new Intent();
            result.putExtra("id", stableId(name));
            result.putExtra("email", name);
            result.putExtra("displayName", name.split("@")[0]);
            result.putExtra("idToken", UUID.randomUUID().toString());
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** A numeric id that depends on the account's name alone. */
    private static String stableId(String name) {
        return Long.toString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
