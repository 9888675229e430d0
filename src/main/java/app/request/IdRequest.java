package app.request;

import app.model.ActivityEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends a single id to the server
 */
public class IdRequest extends BaseRequest<ActivityEvent> {

    /** Id sent to the server */
    private int targetId;

    /**
     * @param targetId Id sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public IdRequest(int targetId, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15208;
        this.targetId = targetId;
    }

    /**
     * Reads the response through the base request
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // Only delegates. The reply has no fields of its own here.
        super.onComplete(stream);
    }

    /**
     * Writes the id
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // The id follows whatever the base request writes, so the base fields must come first.
        stream.writeInt(targetId);
    }

}
