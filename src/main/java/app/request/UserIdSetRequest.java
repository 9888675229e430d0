package app.request;

import app.model.NewsItem;
import app.util.KeyValueHolder;
import response.NewsResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Request that sends a set of user ids and reads news items, id pairs and ids from the response
 */
public class UserIdSetRequest extends BaseRequest<NewsResult> {

    /** User ids sent to the server */
    private Set<Integer> userIds;

    /** When set, an empty id list is sent instead of the user ids */
    public boolean all = false;

    /**
     * @param userIds User ids sent to the server
     * @param all When set, an empty id list is sent instead of the user ids
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public UserIdSetRequest(Set<Integer> userIds, boolean all, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.userIds = userIds;
        this.all = all;
        // The number set here is the only thing that tells this request apart from the others on
        // the wire.
        this.state = 15108;
    }

    /**
     * Reads news items, key/value pairs and ids from a successful response into a NewsResult
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);

        result = new NewsResult();
        // A NewsResult is created even when the status is not 100, but its lists are then never
        // assigned.
        if (errorCode == 100) {
            // The reply holds three sections, each an int count followed by that many records:
            // news items, then key/value pairs, then ids. They must be read in this order.
            int newsCount = stream.readInt();
            result.news = new ArrayList<NewsItem>(newsCount);
            for (int i = 0; i < newsCount; i++) {
                NewsItem item = new NewsItem();
                item.id = stream.readInt();
                item.flags = stream.readInt();
                item.timestamp = stream.readLong();
                item.kind = stream.readInt();
                item.title = stream.readString();
                item.message = stream.readString();
                item.mediaType = stream.readInt();
                // An image id follows only when mediaType is non-zero. Skipping this read would
                // shift every later field.
                if (item.mediaType != 0) {
                    item.contentImageId = stream.readInt();
                }

                // A payload follows only when command is non-zero.
                item.command = stream.readInt();
                if (item.command != 0)
                    item.readPayload(stream);
                result.news.add(item);
            }

            int pairCount = stream.readInt();
            result.pairs = new ArrayList<KeyValueHolder<Integer, Integer>>(pairCount);
            for (int i = 0; i < pairCount; i++) {
                KeyValueHolder<Integer, Integer> pair = new KeyValueHolder<Integer, Integer>();
                pair.setKey(stream.readInt());
                pair.setValue(stream.readInt());
                result.pairs.add(pair);
            }

            int idCount = stream.readInt();
            result.ids = new ArrayList<Integer>(idCount);
            for (int i = 0; i < idCount; i++) {
                result.ids.add(stream.readInt());
            }
        }
    }

    /**
     * Writes the id count followed by the ids
     * @param stream DataStream to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // With all set, the count is 0 and no ids follow, so userIds is never touched and may be
        // null.
        if (all) {
            stream.writeInt(0);
        }
        else {
            // Ids go out in the set's iteration order. A null element would throw on intValue().
            stream.writeInt(userIds.size());
            for (Integer id : userIds) {
                stream.writeInt(id.intValue());
            }
        }
    }

}
