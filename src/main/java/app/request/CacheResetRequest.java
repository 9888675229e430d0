/*
 * Sends one int id and empties the EntityCache singleton after BaseRequest has handled the reply,
 * whatever errorCode it carries. No result value is produced.
 */
package app.request;

import app.billing.EntityCache;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Clears cache
 *
 */
public class CacheResetRequest extends BaseRequest<Void> {
    private int cacheId;

    public CacheResetRequest(int pid, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.state = 15172;
        this.cacheId = pid;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        // The clear runs after super.onComplete, so the base class has already read its part of
        // the reply. It is not gated on errorCode 100.
        EntityCache.getInstance().clear();
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(this.cacheId);
    }
}
