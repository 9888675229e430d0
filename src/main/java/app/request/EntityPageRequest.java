package app.request;

import at.meldalin.quatscha.entities.ChatEntry;
import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

import java.util.ArrayList;

/**
 * Request that reads a page of ChatEntry items from the server
 */
public class EntityPageRequest extends BaseRequest<ItemResult> {

    /** Integer that contains a position index */
    public int offset3;

    /** Integer that contains a limit */
    public int limit;

    /** Boolean sent to the server after the other values */
    public boolean reverse;

    /** Entry count from which the result is marked as having more entries */
    private int minCount;

    /**
     * @param offset3 Integer that contains the position index
     * @param limit Integer that contains the limit
     * @param minCount Entry count from which the result is marked as having more entries
     * @param reverse Boolean sent to the server after the other values
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public EntityPageRequest(int offset3, int limit, int minCount, boolean reverse, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.offset3 = offset3;
        this.limit = limit;
        this.reverse = reverse;
        this.minCount = minCount;
        state = 15120;
    }

    /**
     * Reads the ChatEntry items and counts of a successful response into an ItemResult
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        result = new ItemResult();
        // On other statuses the result is an empty ItemResult with no items set.
        if (errorCode == 100) {
            result.cursor = -1;
            int count = stream.readInt();
            // Marks more entries as available once a page is full. With minCount 20, a count of 20
            // sets hasMore and 19 leaves it unset.
            if (count >= minCount) {
                result.hasMore = true;
            }
            ArrayList<ChatEntry> entries = new ArrayList<ChatEntry>(count);
            for (int i = 0; i < count; i++) {
                ChatEntry entry = new ChatEntry(stream);
                // Every entry from this request is flagged pinned and gets room id -1, whatever
                // the server sent.
                entry.pinned = true;
                entry.setRoomId(-1);
                entries.add(entry);
            }
            result.setItems(entries);
            // The two counts follow the entries, so they can only be read after every entry is
            // consumed.
            result.totalCount = stream.readInt();
            result.unreadCount = stream.readInt();
            // The result carries back the offset this request sent.
            result.offset = offset3;
        }

    }

    /**
     * Sends the position index, the limit, the minimum count and the boolean value to the server
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(offset3);
        stream.writeInt(limit);
        // minCount is sent as well, so the server sees the same threshold used for hasMore.
        stream.writeInt(minCount);
        stream.writeBoolean(reverse);
    }

}
