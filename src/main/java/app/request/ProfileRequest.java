/*
 * Sends a user id and a details flag, and on errorCode 100 builds a Profile from the rest of the
 * reply. Any other code leaves result null.
 */
package app.request;

import app.billing.SessionManager;
import at.meldalin.quatscha.entities.Profile;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ProfileRequest extends BaseRequest<Profile> {
    private boolean withDetails;
    private int userId;

    public ProfileRequest(int puserId, boolean pwithDetails, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15164;
        userId = puserId;
        withDetails = pwithDetails;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        if (this.errorCode == 100) {
            // The Profile constructor receives a fixed int along with the stream and reads its own
            // fields from the stream.
            this.result = new Profile(15014, paramDataInputStream);
            SessionManager.getInstance().getConnectedServer();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // userId goes out before withDetails, even though the fields are declared in the opposite
        // order.
        paramDataOutputStream.writeInt(userId);
        paramDataOutputStream.writeBoolean(withDetails);
    }
}
