// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (play-services-auth):
// the Google sign-in screen. Without Google Play services it finishes at once with RESULT_CANCELED,
// so the caller's result handling takes its failure path.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
