package app.request;

import at.meldalin.quatscha.entities.ProfileBundle;
import app.billing.AppConfig;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * The MSISDN / device check under command 15133: device hash, installation id and the detected ip
 * token; the reply (100, or the push 15134 that SimpleRequest reads) is a typed ProfileBundle.
 */
public class SettingsUploadRequest extends BaseRequest<ProfileBundle> {

    public SettingsUploadRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15133;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100 || errorCode == 15134) {
            result = new ProfileBundle(stream, true);
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        stream.writeString(AppConfig.getInstallationId());
        stream.writeString(AppConfig.latestVersionName);
    }
}
