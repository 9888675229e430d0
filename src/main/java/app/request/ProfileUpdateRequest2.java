package app.request;

import app.billing.SessionManager;
import app.model.ActivityEvent;
import java.io.IOException;
import network.RequestHandler;
import stream.DataStream;

public class ProfileUpdateRequest2 extends BaseRequest<ActivityEvent> {

    private ActivityEvent profile;
    private int version;

    public ProfileUpdateRequest2(ActivityEvent profile, RequestHandler callback, Object callbackArg) {
        super(callback, callbackArg);
        requestCode = 0x3b5e;
        this.profile = profile;
        // Snapshot taken at construction. It is sent as the last field even if the session value
        // changes before sending.
        version = SessionManager.getInstance().maxRequests;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        if (statusCode == 100) {
            // Result stays null for any status other than 100.
            result = new ActivityEvent(in, false);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // Three strings, then seven ints, with the version last. The receiver depends on exactly
        // this order.
        out.writeString(this.profile.title);
        out.writeString(this.profile.body);
        out.writeString(this.profile.url);
        out.writeInt(this.profile.kind);
        out.writeInt(this.profile.categoryId);
        out.writeInt(this.profile.visibility);
        out.writeInt(this.profile.startTime);
        out.writeInt(this.profile.endTime);
        out.writeInt(this.profile.sortOrder);
        out.writeInt(this.profile.priority);
        out.writeInt(this.version);
    }
}
