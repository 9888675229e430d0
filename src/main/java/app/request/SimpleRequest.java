/*
 * Reuses SettingsUploadRequest but replaces its request code with 15134; the assignment runs after
 * the parent constructor, so it wins.
 */
package app.request;

import network.ResultCallback;

public class SimpleRequest extends SettingsUploadRequest {

    public SimpleRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15134;
    }

}
