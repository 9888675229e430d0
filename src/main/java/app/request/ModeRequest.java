/*
 * Sends a mode int and a flag. On every completion, whatever the error code, it clears EntityCache
 * and then asks NewsManager to refresh.
 */
package app.request;

import app.billing.EntityCache;
import app.billing.NewsManager;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class ModeRequest extends BaseRequest<Void> {

    public int mode;
    public boolean enabled4;

    public ModeRequest(int mode, boolean enabled4, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.mode = mode;
        this.enabled4 = enabled4;
        state = 0x3b6e;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        // Clearing comes first, so the refresh runs against an emptied cache.
        EntityCache.getInstance().clear();
        NewsManager.getInstance().refresh();
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.mode);
        out.writeBoolean(this.enabled4);
    }
}
