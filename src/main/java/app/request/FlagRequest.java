/*
 * Sends code 15178 with an int id followed by a boolean, and clears the shared EntityCache when
 * the reply arrives.
 */
package app.request;

import app.billing.EntityCache;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class FlagRequest extends BaseRequest<Void> {

    private int id;
    private boolean enabled;
    
    public FlagRequest(int id, boolean enabled, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.id = id;
        this.enabled = enabled;
        state = 15178;
    }
    
    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        // The cache is cleared whatever errorCode the reply carries, after the base class has read
        // any error message.
        EntityCache.getInstance().clear();
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeInt(id);
        dataStream.writeBoolean(enabled);
    }
}
