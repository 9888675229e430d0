/*
 * Sends a mode int, stored as kind, followed by a boolean flag, and parses nothing from the
 * response.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class PresenceRequest extends BaseRequest<Object> {

    private int kind;
    private boolean enabled6;

    public PresenceRequest(int mode, boolean enabled6, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.kind = mode;
        this.enabled6 = enabled6;
        state = 0x3b38;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.kind);
        out.writeBoolean(this.enabled6);
    }
}
