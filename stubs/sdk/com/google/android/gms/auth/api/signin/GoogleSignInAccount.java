// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth): the
// signed-in Google account's fields the app reads.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stores the five values passed to its constructor and returns each unchanged from its getter.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, String idToken, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
