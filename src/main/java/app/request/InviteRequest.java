/*
 * Sends two stored invitation strings with no callback. After closing with error code 100 it
 * removes the "invid" and "inviter" preferences.
 */
package app.request;

import app.billing.AppConfig;
import app.model.ActivityEvent;
import java.io.IOException;
import stream.DataStream;

public class InviteRequest extends BaseRequest<ActivityEvent> {

    private final String inviter;
    private final String inviteId;

    public InviteRequest(String nickname, String values) {
        super(null, null);
        state = 0x3b6b;
        inviter = values;
        inviteId = nickname;
    }

    @Override
    public void onClose() {
        // The base close runs first, and the preferences are kept for any code other than 100.
        super.onClose();

        // Make sure the invitation id and inviting user information is reset
        if (errorCode == 100) {
            AppConfig.removePref("invid");
            AppConfig.removePref("inviter");
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // inviteId, set from the nickname argument, goes first, then inviter, set from values.
        out.writeString(inviteId);
        out.writeString(inviter);
    }
}
