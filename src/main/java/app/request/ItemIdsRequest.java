package app.request;

import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Request that sends a list of integers to the server and reads back an integer value
 */
public class ItemIdsRequest extends BaseRequest<ItemResult> {

    /** Integers sent to the server */
    public ArrayList<Integer> ids;

    /** Integer read from a successful response */
    public int result4;

    /**
     * @param ids Integers sent to the server
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public ItemIdsRequest(ArrayList<Integer> ids, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.ids = ids;
        this.state = 15141;
    }

    /**
     * Reads the integer of a successful response into result4
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        // result4 stays 0 on any status other than 100.
        if (errorCode == 100) {
            result4 = stream.readInt();
        }

    }

    /**
     * Sends an ArrayList of integer values to the server
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // The count goes first, then the ids in list order. An empty list sends only 0, and a null
        // element throws on intValue().
        stream.writeInt(ids.size());
        for (Integer id : ids) {
            stream.writeInt(id.intValue());
        }
    }

}
