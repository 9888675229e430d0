package app.request;

import at.meldalin.quatscha.entities.ChatUser;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends a page offset and reads a list of ChatUser entries
 */
public class EntityListRequest extends BaseRequest<ChatUser[]> {

    /** Integer that contains the current page offset */
    public int pageOffset;

    /** Integer read after the entries of a successful response */
    public int total;

    /**
     * @param pageOffset Integer that contains the current page offset to be sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public EntityListRequest(int pageOffset, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.pageOffset = pageOffset;
        this.state = 15147;
    }

    /**
     * Reads the ChatUser entries and the total; an empty array if the request failed
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        // On any status other than 100 the result is an empty array rather than null, so callers
        // can iterate without a check. total then keeps its prior value.
        if (errorCode == 100) {
            int count = stream.readInt();
            // A count of 0 gives an empty array and still reads total. A negative count throws
            // NegativeArraySizeException.
            result = new ChatUser[count];
            for (int i = 0; i < result.length; i++) {
                result[i] = new ChatUser();
                result[i].readGroup(stream);
            }
            total = stream.readInt();
        }
        else {
            result = new ChatUser[0];
        }
    }

    /**
     * Sends the current page offset to the server
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(pageOffset);
    }

}
