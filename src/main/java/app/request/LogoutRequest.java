package app.request;

import network.ResultCallback;

/**
 * The news push 15110: it has no body; its callback (NewsManager) reloads the news.
 */
public class LogoutRequest extends BaseRequest<Void> {

    public LogoutRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15110;
    }
}
