package app.request;

import at.meldalin.quatscha.entities.ChatUser;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the first count message threads of one list (0..3), under command 15223. limit holds
 * the list type and start the count. The reply on 100 is int n, n threads (ChatUser.readPrivate),
 * int total.
 */
public class CallHistoryRequest extends BaseRequest<ArrayList<ChatUser>> {
    public int limit;
    public int start;
    public int total;

    public CallHistoryRequest(int count, int listType, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15223;
        this.start = count;
        this.limit = listType;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            int n = stream.readInt();
            result = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                ChatUser item = new ChatUser();
                item.readPrivate(stream);
                result.add(item);
            }
            total = stream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(limit);
        stream.writeInt(start);
    }
}
