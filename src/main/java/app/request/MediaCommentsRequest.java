/*
 * Loads a page of UserInfo entries for a MediaItem. It sends kind, offset, limit, and the item's
 * level and content type. On error code 100 it skips a leading int, reads the entries, reverses
 * them, and stores the list both as result and in the item's items field.
 */
package app.request;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.UserInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import network.ResultCallback;
import stream.DataStream;

public class MediaCommentsRequest extends BaseRequest<ArrayList<UserInfo>> {

    private int kind;
    private int offset5;
    private int limit;
    private int count;
    private MultimediaContentType session;
    public MediaItem thread;

    public MediaCommentsRequest(int offset, int limit, int kind, MediaItem container, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3aa1;
        thread = container;
        this.kind = kind;
        this.offset5 = offset;
        this.limit = limit;
        // Type and level are read once here, so the item must be non-null and later changes to it
        // do not alter what is written.
        session = thread.getType();
        count = thread.getLevel();
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        result = new ArrayList<UserInfo>();

        if (errorCode == 100) {
            // leading value is skipped
            in.readInt();
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                UserInfo item = new UserInfo();
                item.readFields(in);
                result.add(item);
            }

            // Puts the last received entry first: entries A, B, C become C, B, A.
            Collections.reverse(result);
            thread.items = result;
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(kind);
        out.writeInt(offset5);
        out.writeInt(limit);
        out.writeInt(count);
        out.writeInt(session.getIntegralType());
    }
}
