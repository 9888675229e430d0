package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Cancels the own participation in an activity event, under command 15204. The reply on 100 is
 * the new participation state (result2).
 */
public class SessionCheckRequest extends BaseRequest<Void> {
    private int eventId;
    public int result2;

    public SessionCheckRequest(int eventId, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15204;
        this.eventId = eventId;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            result2 = stream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(eventId);
    }
}
