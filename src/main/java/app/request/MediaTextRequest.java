/*
 * Sends a message string to a list of ids: the id count, each id, then the message.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class MediaTextRequest extends BaseRequest<Void> {

    public int[] ids;
    public String message;

    public MediaTextRequest(int[] ids, String message, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.ids = ids;
        this.message = message;
        state = 0x3b45;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // ids must be non-null; an empty array writes a count of 0 followed directly by the
        // message.
        out.writeInt(this.ids.length);
        for (int id : this.ids) {
            out.writeInt(id);
        }
        out.writeString(this.message);
    }
}
