// Stand-in for com.facebook.login.LoginResult (Facebook SDK, facebook-login): the result of a
// successful login, which the stand-in login never produces.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
