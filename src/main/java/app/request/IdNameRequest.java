/*
 * Sends an int code, a string value and an extra int, in that order; the Void result means no data
 * is parsed on completion.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class IdNameRequest extends BaseRequest<Void> {

    private int code;
    private String value;
    private int extra;

    public IdNameRequest(int code, String value, int extra, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b43;
        this.code = code;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        // The override adds nothing to the base completion.
        super.onComplete(in);
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.code);
        out.writeString(this.value);
        out.writeInt(this.extra);
    }
}
