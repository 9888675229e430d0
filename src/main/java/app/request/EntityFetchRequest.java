package app.request;

import at.meldalin.quatscha.entities.ChatUser;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Creates a group chat with the given users, under command 15218. The reply on 100 is the new
 * group (ChatUser.readPublic, the group record).
 */
public class EntityFetchRequest extends BaseRequest<ChatUser> {
    private int[] receivers;

    public EntityFetchRequest(int[] receivers, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15218;
        this.receivers = receivers;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            result = new ChatUser();
            result.readPublic(stream);
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(receivers.length);
        for (int id : receivers) {
            stream.writeInt(id);
        }
    }
}
