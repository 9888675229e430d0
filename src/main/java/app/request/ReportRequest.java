package app.request;

import app.model.ActivityEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends three integers and a message to the server
 */
public class ReportRequest extends BaseRequest<ActivityEvent> {

    /** First integer sent to the server */
    private int first;

    /** Second integer sent to the server */
    private int second;

    /** Third integer sent to the server */
    private int third;

    /** String message sent to the server */
    private String message;

    /**
     * @param first First integer sent to the server
     * @param second Second integer sent to the server
     * @param third Third integer sent to the server
     * @param message String message sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public ReportRequest(int first, int second, int third, String message, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15201;
        this.first = first;
        this.second = second;
        this.third = third;
        this.message = message;
    }

    /**
     * Reads the response through the base request
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // Only delegates. Nothing request-specific is read from the reply.
        super.onComplete(stream);
    }

    /**
     * Writes the three integers and the message
     * @param stream DataStream to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // The three integers go out in constructor order, followed by the message. The server
        // reads them by position, so swapped arguments at a call site are not detected here.
        stream.writeInt(first);
        stream.writeInt(second);
        stream.writeInt(third);
        stream.writeString(message);
    }

}
