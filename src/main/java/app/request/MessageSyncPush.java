package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request whose response carries a status update; the values read depend on the update type
 */
public class MessageSyncPush extends BaseRequest<Void> {

    /** Timestamp read from the response */
    public long time;

    /** Update type, selects which values follow in the response */
    public int type;

    /** Value read for update types 1, 2, 5, 7, 8 and 9 */
    public int count;

    /** Second value read for update type 1 */
    public int index;

    /** Value read for update types 3, 4 and 6 */
    public int offset2;

    /** Second value read for update types 3 and 7 */
    public int length;

    /** Flag read for update type 6 */
    public boolean flag;


    /**
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public MessageSyncPush(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15107;
    }

    /**
     * Reads the update type and the values belonging to it
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {

        // Type and time are read before the base request sees the stream, unlike most requests
        // here. Moving super.onComplete first would change what it reads.
        type = stream.readInt();
        time = stream.readLong();
        // Each type carries a fixed set of trailing values. Fields not read for a type keep their
        // previous values, which are the defaults on a new request. An unknown type reads nothing
        // after the timestamp.
        switch (type) {
            case 1:
                count = stream.readInt();
                index = stream.readInt();
                break;
            case 2:
                count = stream.readInt();
                break;
            case 3:
                offset2 = stream.readInt();
                length = stream.readInt();
                break;
            case 4:
                offset2 = stream.readInt();
                break;
            case 5:
                count = stream.readInt();
                break;
            case 6:
                offset2 = stream.readInt();
                flag = stream.readBoolean();
                break;
            case 7:
                count = stream.readInt();
                length = stream.readInt();
                break;
            case 8:
                count = stream.readInt();
                break;
            case 9:
                count = stream.readInt();
                break;
            case 10:
                // The int is read and dropped only to step past it.
                stream.readInt();
                break;
            case 11:
                stream.readInt();
                break;
        }
        super.onComplete(stream);
    }
}
