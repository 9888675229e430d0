/*
 * Sends the device id hash, the installation id and the latest version name. It hands the reply
 * stream to ActionCommands.readUserList once the base class has read its part.
 */
package app.request;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class SendSettingsRequest extends BaseRequest<Void> {

    public SendSettingsRequest(ResultCallback pcallback, Object callbackTag)  {
        super(pcallback, callbackTag);
        this.state = 15188;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        // readUserList is called for every errorCode, not only 100, and receives whatever the
        // stream holds after the base fields.
        ActionCommands.readUserList(paramDataInputStream);
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The byte block goes first, then the two strings in this order.
        paramDataOutputStream.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        paramDataOutputStream.writeString(AppConfig.getInstallationId());
        paramDataOutputStream.writeString(AppConfig.latestVersionName);
    }
}
