/*
 * Sends an array of strings as a count followed by each string, with no callback and useSession
 * set to false.
 */
package app.request;

import app.model.ActivityEvent;
import java.io.IOException;
import stream.DataStream;

public class StringArrayRequest extends BaseRequest<ActivityEvent> {

    private final String[] names;

    public StringArrayRequest(String[] names) {
        super(null, null);
        state = 0x3b6a;
        useSession = false;
        this.names = names;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // names must be non-null; an empty array writes just 0.
        out.writeInt(names.length);
        for (String value : names) {
            out.writeString(value);
        }
    }
}
