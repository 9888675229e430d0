/*
 * The constructor stores five values, and writeTo sends them after the base request's output.
 * onComplete lets the base request read first. Only on status 100 does it create an empty ChatRoom
 * and let readFull fill it from the rest of the stream.
 */
package app.request;

import at.meldalin.quatscha.entities.ChatRoom;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Creates a chat room under command 15185: name, a flag, description, access code and a second
 * flag. The reply on 100 is the new room (ChatRoom.readFull).
 */
public class ContactSaveRequest extends BaseRequest<ChatRoom> {
    private String name;
    private boolean flag;
    private String description;
    private String accessCode;
    private boolean flag2;

    public ContactSaveRequest(String name, boolean flag, String description, String accessCode, boolean flag2, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15185;
        this.name = name;
        this.flag = flag;
        this.description = description;
        this.accessCode = accessCode;
        this.flag2 = flag2;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            // On any other status result stays unassigned here and no room data is read.
            result = new ChatRoom();
            result.readFull(stream);
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // The order is name, flag, description, access code, flag2, matching the constructor
        // parameters. Swapping any two would shift the fields the server reads.
        stream.writeString(name);
        stream.writeBoolean(flag);
        stream.writeString(description);
        stream.writeString(accessCode);
        stream.writeBoolean(flag2);
    }
}
