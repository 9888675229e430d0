/*
 * Writes a sparse array of values through SearchAttribute, followed by the current user's flags,
 * or 0 when there is no user. Both constructors set the same state; the second leaves entries
 * null.
 */
package app.request;

import android.util.SparseArray;
import app.billing.SessionManager;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SearchAttribute;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class SparseArrayRequest extends BaseRequest<Object> {

    public SparseArray<Object> entries;

    public SparseArrayRequest(SparseArray<Object> values, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b3d;
        entries = values;
    }

    public SparseArrayRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b3d;
        entries = null;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        SearchAttribute.writeValues(out, entries);
        Profile profile = SessionManager.getInstance().getUser();
        // With no user, 0 is written in place of the flags, so the body keeps the same length.
        out.writeInt((profile == null ? 0 : profile.getFlags()));
    }
}
