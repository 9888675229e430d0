package app.request;

import results.ItemResult;
import network.ResultCallback;

/**
 * Sends only the base header; result stays null.
 */
public class EmptyRequest extends BaseRequest<ItemResult> {
    public EmptyRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15184;
    }
}
