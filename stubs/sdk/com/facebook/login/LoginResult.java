// Stand-in for com.facebook.login.LoginResult (Facebook SDK, facebook-login): the result of a
// successful login, which the stand-in login never produces.
package com.facebook.login;

public class LoginResult {
}
