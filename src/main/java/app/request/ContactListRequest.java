/*
 * Loads a list of ContactEntry items. Each entry is tagged with a group id taken at construction
 * from the connected server's session id, or -1 when no server is connected. The list is non-null
 * after completion and is empty unless the error code is 100.
 */
package app.request;

import app.billing.SessionManager;
import app.model.ContactEntry;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import network.ResultCallback;
import stream.DataStream;

public class ContactListRequest extends BaseRequest<List<ContactEntry>> {

    private int groupId;

    public ContactListRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        if (SessionManager.getInstance().getConnectedServer() != null) {
            this.groupId = SessionManager.getInstance().getConnectedServer().getSessionId();
        }
        else {
            groupId = -1;
        }
        state = 0x3b40;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        // Created before the code check, so on any other code callers get an empty list rather
        // than null.
        this.result = new ArrayList<>();

        if (this.errorCode == 100) {
            int size = in.readInt();
            for (int i=0;i<size;++i) {
                // Each entry reads an int, a string and the notify flag in that order. It is tagged
                // with the group id taken at construction.
                ContactEntry item = new ContactEntry(this.groupId, in.readInt(), in.readString(), in.readBoolean());
                this.result.add(item);
            }
        }
    }

    public int getGroupId() {
        return groupId;
    }

}
