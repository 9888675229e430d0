package app.request;

import app.model.ActivityEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends a kind value and an array of ids to the server
 */
public class IdArrayRequest extends BaseRequest<ActivityEvent> {

    /** Integer sent before the ids */
    private int kind;

    /** Ids sent to the server */
    private int[] ids;

    /**
     * @param kind Integer sent before the ids
     * @param ids Ids sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public IdArrayRequest(int kind, int[] ids, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15202;
        this.kind = kind;
        this.ids = ids;
    }

    /**
     * Reads the response through the base request
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
    }

    /**
     * Writes the kind, the id count and the ids
     * @param stream DataStream to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // Kind is written before the count and ids.
        stream.writeInt(kind);
        // The length precedes the ids so the server knows how many to read. An empty array sends
        // the kind and 0; a null array throws here.
        stream.writeInt(ids.length);
        for (int i = 0; i < ids.length; i++) {
            stream.writeInt(ids[i]);
        }
    }

}
