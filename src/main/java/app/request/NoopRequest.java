package app.request;

import network.ResultCallback;

/**
 * Deletes the own account ("checkout"), under command 15225; it has no body.
 */
public class NoopRequest extends BaseRequest<Void> {

    public NoopRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15225;
    }
}
