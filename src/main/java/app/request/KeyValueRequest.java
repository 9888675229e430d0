/*
 * Sends a sender id, a target id and a text string, in that order, and adds no response parsing.
 * The result type is Object, but nothing here assigns it.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class KeyValueRequest extends BaseRequest<Object> {

    private int senderId;
    private int targetId;
    private String text;

    public KeyValueRequest(int senderId, int targetId, String text, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.senderId = senderId;
        this.targetId = targetId;
        this.text = text;
        state = 0x3b37;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.senderId);
        out.writeInt(this.targetId);
        out.writeString(this.text);
    }
}
