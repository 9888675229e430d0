/*
 * writeTo sends the caller's list as a count followed by each id. onComplete reads one int into
 * resultCount after the base request, and only on status 100. This class never sets result.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Marks the group threads with these ids read, under command 15224. The reply on 100 is the
 * remaining count (resultCount).
 */
public class IntegerListRequest extends BaseRequest<Void> {
    public ArrayList<Integer> ids;
    public int resultCount;

    public IntegerListRequest(ArrayList<Integer> ids, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15224;
        this.ids = ids;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            resultCount = stream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // An empty list sends only a zero count. A null list, or a null element when it is
        // unboxed, throws NullPointerException.
        stream.writeInt(ids.size());
        for (Integer id : ids) {
            stream.writeInt(id);
        }
    }
}
