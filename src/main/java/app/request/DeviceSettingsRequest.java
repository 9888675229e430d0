/*
 * Sends a mode int and a boolean flag, and on completion clears the shared EntityCache whatever
 * the error code.
 */
package app.request;

import app.billing.EntityCache;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class DeviceSettingsRequest extends BaseRequest<Void> {

    private int mode;
    private boolean enabled5;

    public DeviceSettingsRequest(int mode, boolean enabled5, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.mode = mode;
        this.enabled5 = enabled5;
        state = 0x3b4b;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        // No error code is checked, so this runs on every completion.
        EntityCache.getInstance().clear();
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.mode);
        out.writeBoolean(this.enabled5);
    }
}
