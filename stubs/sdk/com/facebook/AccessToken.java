// Stand-in for com.facebook.AccessToken (Facebook SDK, facebook-core): the token of the Facebook
// account signed in on this device (the stand-in LoginButton makes it), with the account's id and
// the name the stand-in Graph answers for "me".
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    final String userId;
    final String accountName;

    public AccessToken(String token, String userId, String accountName) {
        this.token = token;
        this.userId = userId;
        this.accountName = accountName;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
