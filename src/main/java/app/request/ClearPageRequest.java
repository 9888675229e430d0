/*
 * Sends a single int page id and empties EntityCache after the base class has handled the reply.
 * Although the class is typed for ItemResult, nothing here assigns result.
 */
package app.request;

import app.billing.EntityCache;
import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ClearPageRequest extends BaseRequest<ItemResult> {
    private int pageId;

    public ClearPageRequest(int i, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.pageId = i;
        this.state = 15186;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        // The cache is cleared for every errorCode, not only 100, so a failed call also drops the
        // cached entries.
        EntityCache.getInstance().clear();
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(this.pageId);
    }
}
