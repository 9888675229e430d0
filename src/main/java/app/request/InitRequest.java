/*
 * Builds the opening handshake from static AppConfig values. When errorCode is 100 it reads a
 * ProfileBundle, a capabilities int, a help URL and an optional trailing flag and token, then
 * pushes them into shared state: capabilities onto the connected server, the URL and token into
 * AppConfig, and the init-sent mark into SessionManager. The write order in writeTo and the read
 * order in onComplete are both fixed.
 */
package app.request;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import at.meldalin.quatscha.entities.ProfileBundle;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public class InitRequest extends BaseRequest<ProfileBundle> {
    public InitRequest(ResultCallback pcallback, Object callbackTag)  {
        super(pcallback, callbackTag);
        state = 15138;

    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        Logger.logInfo("INIT RESPONSE " + SessionManager.getInstance().getConnectedServer());
        if (errorCode == 100) {
            // ProfileBundle consumes its own section of the stream first. The capabilities int
            // follows that section, so the bundle must be fully read before readInt.
            result = new ProfileBundle(paramDataInputStream);
            final int capabilities = paramDataInputStream.readInt();
            // The capabilities int is read even when no server is connected, which keeps the
            // stream aligned for the help URL that follows.
            if (SessionManager.getInstance().getConnectedServer() != null)
                SessionManager.getInstance().getConnectedServer().setFlags(capabilities);
            AppConfig.helpUrl = paramDataInputStream.readString();
            // The hasMore flag and token form a tail. Any exception thrown while reading it is
            // caught and ignored, so the log line and setInitSent below still run.
            try {
                result.hasMore = paramDataInputStream.readBoolean();
                if (result.hasMore)
                    result.token = paramDataInputStream.readString();
                // The optional text is the server's information for beta testers (Help shows it).
                AppConfig.betaTesterInfo = result.token;
            }
            catch (Exception ex) {

            }
            Logger.logInfo("AUTHTYPE " + result.getType() + ", Capabilities=" + capabilities);
            // setInitSent(true) is reached only when errorCode is 100.
            SessionManager.getInstance().setInitSent(true);
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeString(AppConfig.getInstallationId());
        paramDataOutputStream.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        paramDataOutputStream.writeBytes(AppConfig.emptyPayload, 0, AppConfig.emptyPayload.length);

        paramDataOutputStream.writeText(AppConfig.simOperator);
        paramDataOutputStream.writeText(AppConfig.networkOperator);

        final TimeZone tz = Calendar.getInstance().getTimeZone();
        // The zone is taken from the default Calendar and sent as a java.util.TimeZone ID string,
        // not as a numeric offset.
        paramDataOutputStream.writeString(tz.getID());
        // A missing key is sent as a zero-length byte block, so the field is always present and
        // the fields after it stay in place.
        if (AppConfig.encryptedKey != null)
            paramDataOutputStream.writeBytes(AppConfig.encryptedKey, 0, AppConfig.encryptedKey.length);
        else
            paramDataOutputStream.writeBytes(new byte[0], 0, 0);
        paramDataOutputStream.writeString(AppConfig.sessionToken);
        paramDataOutputStream.writeBoolean(AppConfig.phonePermissionDenied);
        paramDataOutputStream.writeBoolean(AppConfig.isTestMode);
        paramDataOutputStream.writeInt(AppConfig.retryCount);
        paramDataOutputStream.writeString(AppConfig.latestVersionName);
    }
}
