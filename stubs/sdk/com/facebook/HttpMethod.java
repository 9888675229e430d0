// Stand-in for com.facebook.HttpMethod (Facebook SDK, facebook-core).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
