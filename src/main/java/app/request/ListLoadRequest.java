/*
 * Loads activity event categories. Each category is built from the response with a group id taken
 * at construction from the connected server's session id, or -1 when no server is connected. The
 * request body holds nothing beyond what the base class writes.
 */
package app.request;

import app.billing.SessionManager;
import app.model.ActivityEventCategory;
import java.io.IOException;
import java.util.ArrayList;
import network.ResultCallback;
import stream.DataStream;

public class ListLoadRequest extends BaseRequest<ArrayList<ActivityEventCategory>> {

    private int groupId;

    public ListLoadRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b66;
        if (SessionManager.getInstance().getConnectedServer() != null) {
            this.groupId = SessionManager.getInstance().getConnectedServer().getSessionId();
        }
        else {
            groupId = -1;
        }
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {
            int size = in.readInt();
            // Only assigned for error code 100; on any other code this method leaves result
            // untouched.
            result = new ArrayList<>(size);
            for (int i=0;i<size;++i) {
                result.add(new ActivityEventCategory(in, groupId));
            }
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
    }

    public int getGroupId() {
        return groupId;
    }
}
