/*
 * Sends the fields of an ActivityEvent and, on error code 100, parses the returned event from the
 * response into result.
 */
package app.request;

import app.billing.SessionManager;
import app.model.ActivityEvent;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class CreateActivityEventRequest extends BaseRequest<ActivityEvent> {

    private ActivityEvent profile;
    private int version;

    public CreateActivityEventRequest(ActivityEvent profile, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b5e;
        this.profile = profile;
        // maxRequests is read once here and written last as the version, so a later change to it
        // does not affect this request.
        version = SessionManager.getInstance().maxRequests;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        if (errorCode == 100) {
            result = new ActivityEvent(in, false);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // The order of these writes is the wire layout: three strings, then seven event ints, then
        // the captured version.
        out.writeString(this.profile.title);
        out.writeString(this.profile.time);
        out.writeString(this.profile.description);
        out.writeInt(this.profile.type);
        out.writeInt(this.profile.categoryId);
        out.writeInt(this.profile.locationId);
        out.writeInt(this.profile.gender);
        out.writeInt(this.profile.minAge);
        out.writeInt(this.profile.maxAge);
        out.writeInt(this.profile.flags);
        out.writeInt(this.version);
    }
}
