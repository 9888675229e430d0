/*
 * Sends a single item id after the base header. The ItemResult type is never filled here, so any
 * reply content is left to BaseRequest.
 */
package app.request;

import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ValueOnlyRequest extends BaseRequest<ItemResult> {
    public int itemId;

    public ValueOnlyRequest(int pitemId, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        itemId = pitemId;
        state = 15162;
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(itemId);
    }
}
