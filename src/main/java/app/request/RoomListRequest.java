/*
 * Reads a counted list of full ChatRoom records into result; the request itself sends only the
 * base header. result is an empty list, never null, when errorCode is not 100.
 */
package app.request;

import at.meldalin.quatscha.entities.ChatRoom;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads roomList
 */
public class RoomListRequest extends BaseRequest<ArrayList<ChatRoom>> {

    public RoomListRequest(ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.state = 15145;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException {
        super.onComplete(paramDataInputStream);
        this.result = new ArrayList<ChatRoom>();
        if (this.errorCode == 100) {
            // Each room consumes its own full record from the stream, so a count of 2 reads two
            // complete ChatRoom entries one after the other.
            int size = paramDataInputStream.readInt();
            for (int i = 0; i < size; i++) {
                ChatRoom room = new ChatRoom();
                room.readFull(paramDataInputStream);
                result.add(room);
            }
        }
    }
}
