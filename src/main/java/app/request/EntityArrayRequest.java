/*
 * Requests the chat users starting at a given index under code 15153. It writes only the index and
 * reads back a list of users plus a count.
 */
package app.request;

import at.meldalin.quatscha.entities.ChatUser;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class EntityArrayRequest extends BaseRequest<ChatUser[]> {

    public int index;
    public int count;
    
    public EntityArrayRequest(int index, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.index = index;
        state = 15153;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        if (errorCode == 100) {
            // Reply layout on code 100: a user count, then that many users in public form, then a
            // further int stored in count. A negative count aborts before any user is read.
            int len = dataStream.readInt();
            if (len < 0) {
                throw new IOException("Invalid user count: " + len);
            }
            ArrayList<ChatUser> users = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                ChatUser user = new ChatUser();
                user.readPublic(dataStream);
                users.add(user);
            }
            result = users.toArray(new ChatUser[0]);
            count = dataStream.readInt();
        } else {
            // Any other code gives an empty array rather than null.
            result = new ChatUser[0];
        }
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeInt(index);
    }
}
