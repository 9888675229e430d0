/*
 * Sends code 15158 with a list of integer ids and, on success, reads back one int into total.
 */
package app.request;

import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class IdListRequest extends BaseRequest<ItemResult> {
    public ArrayList<Integer> ids;
    public int total;
    
    public IdListRequest(ArrayList<Integer> ids, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.ids = ids;
        state = 15158;
    }
    
    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        if (errorCode == 100) {
            total = dataStream.readInt();
        }
    }
    
    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        // Writes the element count first, then each id, so an empty list sends just a zero count.
        // ids must be non-null and hold no null elements, since each one is unboxed.
        dataStream.writeInt(ids.size());
        for (Integer id: ids) {
            dataStream.writeInt(id.intValue());
        }
    }
}
