/*
 * Sends code 15121 with a single id and a list of ids, and on success reads two ints into count
 * and total.
 */
package app.request;

import response.ItemResult;
import java.util.ArrayList;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class IdPairRequest extends BaseRequest<ItemResult> {
    public int count;
    public int total;

    private ArrayList<Integer> ids;
    public int id;

    public IdPairRequest(ArrayList<Integer> ids, int id, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.ids = ids;
        this.id = id;
        state = 15121;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        if (errorCode == 100) {
            count = dataStream.readInt();
            total = dataStream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        // Order on the wire: the single id, then the list size, then each list entry.
        dataStream.writeInt(id);
        dataStream.writeInt(ids.size());
        for (Integer itemId : ids) {
            dataStream.writeInt(itemId);
        }
        // The list is released once written, so writeTo can run only once per instance; a second
        // call would fail on ids.size().
        ids = null;
    }
}
