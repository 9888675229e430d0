/*
 * Fetches a page of chat entries for a group under code 15154. It sends the group, the offset, a
 * minimum count and the include-read flag.
 */
package app.request;

import response.ItemResult;
import at.meldalin.quatscha.entities.ChatEntry;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class MessageListRequest extends BaseRequest<ItemResult> {
    public int groupId;
    public int offset;
    public boolean includeRead;
    private int minCount;

    public MessageListRequest(int groupId, int offset, int minCount, boolean includeRead, ResultCallback callback,
            Object callbackTag) {
        super(callback, callbackTag);
        this.groupId = groupId;
        this.offset = offset;
        this.includeRead = includeRead;
        this.minCount = minCount;
        state = 15154;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        // A fresh ItemResult is set for every reply, so on failure callbacks get an object whose
        // fields keep their defaults rather than null.
        result = new ItemResult();
        if (errorCode == 100) {
            result.cursor = -2;
            int len = dataStream.readInt();
            if (len < 0) {
                throw new IOException("Invalid message count: " + len);
            }
            // hasMore is set when the server returned at least minCount entries. With minCount 20,
            // a reply of 20 sets it; a reply of 7 leaves it false.
            if (len >= minCount) {
                result.hasMore = true;
            }
            result.extra = dataStream.readBoolean();
            ArrayList<ChatEntry> entries = new ArrayList<ChatEntry>();
            for (int i = 0; i < len; i++) {
                ChatEntry e = new ChatEntry(dataStream);
                // Each entry is tagged with the requested group, marked pinned and given room ID
                // -2, matching the cursor value set above.
                e.position = groupId;
                e.pinned = true;
                e.setRoomId(-2);
                entries.add(e);
            }
            result.setItems(entries);
            result.totalCount = dataStream.readInt();
            result.unreadCount = dataStream.readInt();
            result.requestGroup = groupId;
        }
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeInt(groupId);
        dataStream.writeInt(offset);
        dataStream.writeInt(minCount);
        dataStream.writeBoolean(includeRead);
    }

}
