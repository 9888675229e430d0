/*
 * Writes the event id and then the deleteCache flag after the base request's fields; onComplete is
 * not overridden, so the base request alone handles the reply.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Deletes an own activity event, under command 15205; deleteCache also drops its group chat.
 */
public class StatusUpdateRequest extends BaseRequest<Void> {
    private int eventId;
    private boolean deleteCache;

    public StatusUpdateRequest(int eventId, boolean deleteCache, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15205;
        this.eventId = eventId;
        this.deleteCache = deleteCache;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(eventId);
        // The flag is written last as a boolean, right after the id it applies to.
        stream.writeBoolean(deleteCache);
    }
}
