/*
 * Sends a count followed by a text string, the reverse of the constructor's argument order, and
 * parses no Integer result here.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class NameIdRequest extends BaseRequest<Integer> {

    private String text;
    int count;

    public NameIdRequest(String text, int count, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.text = text;
        this.count = count;
        state = 0x3b2f;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(count);
        out.writeString(this.text);
    }
}
