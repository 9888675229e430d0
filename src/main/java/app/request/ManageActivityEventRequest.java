package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Answers a participant of an own activity event (action 1 accept, 2 decline, 3 cancel the
 * invitation) with an optional message, under command 15216.
 */
public class ManageActivityEventRequest extends BaseRequest<Void> {
    private int eventId;
    private int userId;
    private int action;
    private String message;

    public ManageActivityEventRequest(int eventId, int userId, int action, String message, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15216;
        this.eventId = eventId;
        this.userId = userId;
        this.action = action;
        this.message = message;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(eventId);
        stream.writeInt(userId);
        stream.writeInt(action);
        stream.writeString(message);
    }
}
