/*
 * Sends a length-prefixed list of int ids followed by a kind value. On completion it empties the
 * shared EntityCache whatever errorCode the base class recorded, and no result is set.
 */
package app.request;

import app.billing.EntityCache;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ArrayRequest extends BaseRequest<Void> {
    public int[] ids;
    private int kindId;

    public ArrayRequest(int[] ptext, int kind, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        ids = ptext;
        kindId = kind;
        this.state = 15174;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        EntityCache.getInstance().clear();
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The count goes first so the reader knows how many ints follow. For example, ids {3, 7}
        // with kind 2 go out as 2, 3, 7, 2 after the base header.
        paramDataOutputStream.writeInt(this.ids.length);
        for (int id : ids)
            paramDataOutputStream.writeInt(id);
        paramDataOutputStream.writeInt(kindId);
    }
}
