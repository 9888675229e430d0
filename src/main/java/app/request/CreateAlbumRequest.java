package app.request;

import app.billing.EntityCache;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends a string and an integer and clears the entity cache when completed
 */
public class CreateAlbumRequest extends BaseRequest<Void> {

    /** String sent to the server */
    private String token;

    /** Integer sent to the server */
    private int mode;

    /**
     * @param token String sent to the server
     * @param mode Integer sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public CreateAlbumRequest(String token, int mode, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15170;
        this.token = token;
        this.mode = mode;
    }

    /**
     * Reads the response through the base request and clears the entity cache
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        // This runs after the base request has read the reply, whatever the status is. The cache
        // is therefore cleared even when the server reports a failure.
        EntityCache.getInstance().clearList();
    }

    /**
     * Writes the token and the mode
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // Token comes before mode, and the server reads them in this order.
        stream.writeString(token);
        stream.writeInt(mode);
    }

}
