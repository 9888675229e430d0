/*
 * Loads a page of ActivityEvent items for a kind, offset and limit, and also sends the session's
 * maxRequests taken at construction. On error code 100 it reads the events and passes them with
 * kind, offset and limit to ProfileListCache.storeList.
 */
package app.request;

import app.billing.ProfileListCache;
import app.billing.SessionManager;
import app.model.ActivityEvent;
import java.io.IOException;
import java.util.ArrayList;
import network.ResultCallback;
import stream.DataStream;

public class MessageLoadRequest extends BaseRequest<ArrayList<ActivityEvent>> {

    public int kind;
    public int limit;
    public int offset6;
    public int flags;

    public MessageLoadRequest(int type, int offset, int limit, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b5f;
        kind = type;
        offset6 = offset;
        this.limit = limit;
        flags = SessionManager.getInstance().maxRequests;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (this.errorCode == 100) {

            // Only kind 3 responses start with an extra int; it is read before the count and set
            // as the current category.
            if (kind == 3) {
                ProfileListCache.setCurrentCategory(in.readInt());
            }

            int size = in.readInt();
            this.result = new ArrayList<ActivityEvent>(size);

            for (int i = 0; i < size; ++i) {
                this.result.add(new ActivityEvent(in, false));
            }

            ProfileListCache.storeList(result, kind, offset6, limit);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.kind);
        out.writeInt(this.offset6);
        out.writeInt(this.limit);
        out.writeInt(this.flags);
    }
}
