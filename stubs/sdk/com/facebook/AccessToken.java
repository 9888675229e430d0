// Stand-in for com.facebook.AccessToken (Facebook SDK, facebook-core): nobody is signed in to Facebook
// on this build, so there is no current token.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
