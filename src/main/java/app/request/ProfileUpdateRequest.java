/*
 * Captures an activity event and a version number when built, and writeTo sends the event's id,
 * its fields and then that number, after the base request's fields.
 */
package app.request;

import app.billing.SessionManager;
import app.model.ActivityEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Updates an own activity event under command 15207: its id, then the fields in the order
 * CreateActivityEventRequest (create) sends them.
 */
public class ProfileUpdateRequest extends BaseRequest<Void> {

    private ActivityEvent event;
    private int version;

    public ProfileUpdateRequest(ActivityEvent event, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 15207;
        this.event = event;
        // The number is read from the session singleton when the request is built, not when it is
        // written, so a later change to maxRequests is not sent.
        version = SessionManager.getInstance().maxRequests;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // event must be non-null; the fields go out in sequence, so this order fixes the layout.
        out.writeInt(this.event.id);
        out.writeString(this.event.title);
        out.writeString(this.event.time);
        out.writeString(this.event.description);
        out.writeInt(this.event.type);
        out.writeInt(this.event.categoryId);
        out.writeInt(this.event.locationId);
        out.writeInt(this.event.gender);
        out.writeInt(this.event.minAge);
        out.writeInt(this.event.maxAge);
        out.writeInt(this.event.flags);
        out.writeInt(this.version);
    }
}
