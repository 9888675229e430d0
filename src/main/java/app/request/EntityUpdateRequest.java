/*
 * Sends an entity id and a boolean. On errorCode 100 it updates, from the short form in the reply,
 * the matching ChatRoom already held by ChatListManager. The String result is not assigned here.
 */
package app.request;

import app.billing.ChatListManager;
import at.meldalin.quatscha.entities.ChatRoom;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class EntityUpdateRequest extends BaseRequest<String> {
    private int entityId;
    private boolean flag;

    public EntityUpdateRequest(int pentityId, boolean pflag, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15146;
        entityId = pentityId;
        flag = pflag;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        if (errorCode == 100) {
            // The reply is applied in place to the cached room. If no room with this id is cached,
            // the short form is not read and no room changes.
            ChatRoom info = ChatListManager.getInstance().getById(entityId);
            if (info != null)
                info.readShort(paramDataInputStream);
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        // The write order is entityId, then flag.
        paramDataOutputStream.writeInt(entityId);
        paramDataOutputStream.writeBoolean(flag);
    }
}
