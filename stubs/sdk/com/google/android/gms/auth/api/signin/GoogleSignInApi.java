// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth): the two
// calls the app makes; Auth.GoogleSignInApi is the only implementation.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
