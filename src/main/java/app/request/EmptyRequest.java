package app.request;

import response.ItemResult;
import network.ResultCallback;

/**
 * Logout (ActionCommands.sendRequest): sends only the base header; result stays null.
 */
public class EmptyRequest extends BaseRequest<ItemResult> {
    public EmptyRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15184;
    }
}
