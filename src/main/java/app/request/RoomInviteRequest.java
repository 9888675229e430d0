/*
 * Sends command 15190 with a list id and item ids; the reply is left to BaseRequest.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class RoomInviteRequest extends BaseRequest<Object> {
    private int listId;
    private int[] itemIds;
    
    public RoomInviteRequest(int listId, int[] itemIds, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15190;
        this.listId = listId;
        this.itemIds = itemIds;
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeInt(listId);
        // The count precedes the ids so the reader knows how many ints follow; an empty array
        // sends 0 and no ids.
        dataStream.writeInt(itemIds.length);
        for (int id: itemIds) {
            dataStream.writeInt(id);
        }
    }

}
