/*
 * Stores a room id and an action code and writes them as two ints after the base request's fields;
 * no reply data is read here.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * An action on a chat room (ServerActions.sendRoomAction), under command 15182.
 */
public class RoomActionRequest extends BaseRequest<Void> {
    private int roomId;
    private int action;

    public RoomActionRequest(int roomId, int action, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15182;
        this.roomId = roomId;
        this.action = action;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // Room id precedes the action; swapping the writes would send each value in the other's
        // slot.
        stream.writeInt(roomId);
        stream.writeInt(action);
    }
}
