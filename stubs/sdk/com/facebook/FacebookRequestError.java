// Stand-in for com.facebook.FacebookRequestError (Facebook SDK, facebook-core): the error of a Graph
// API response.
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
