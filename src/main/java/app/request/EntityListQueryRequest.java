/*
 * Requests a list keyed by an int and a boolean, parses the reply into ResponseBody items, and
 * stores the list in EntityCache under the same two keys. After completion result is always a
 * list, and it is empty unless errorCode is 100.
 */
package app.request;

import app.billing.EntityCache;
import app.model.ResponseBody;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class EntityListQueryRequest extends BaseRequest<ArrayList<ResponseBody>> {
    private int pageSize;
    private boolean flag;

    public EntityListQueryRequest(int kind, boolean pflag, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        pageSize = kind;
        flag = pflag;
        this.state = 15167;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException {
        super.onComplete(paramDataInputStream);
        // The list is created before the errorCode check, so callers never see null. For codes
        // other than 100 it stays empty and the cache is left untouched.
        this.result = new ArrayList<ResponseBody>();
        if (this.errorCode == 100) {
            // The reply gives a count and then that many ResponseBody records; a count of 3 reads
            // three records in sequence. The cache entry is keyed by pageSize and flag, the same
            // values sent in writeTo.
            int size = paramDataInputStream.readInt();
            for (int i = 0; i < size; i++) {
                ResponseBody b = new ResponseBody();
                b.readFrom(paramDataInputStream);
                result.add(b);
            }
            EntityCache.getInstance().putList(pageSize, flag, result);
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(pageSize);
        paramDataOutputStream.writeBoolean(flag);
    }
}
