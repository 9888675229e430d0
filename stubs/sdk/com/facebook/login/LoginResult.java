// Stand-in for com.facebook.login.LoginResult (Facebook SDK, facebook-login): the result of a
// successful login; the app reads the current token instead.
package com.facebook.login;

public class LoginResult {
}
