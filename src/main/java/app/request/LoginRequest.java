/*
 * Sends a login under code 15132 with the device and installation identifiers, the registration
 * credentials, an optional key and the latest version name. A reply with code 133 or 134 yields a
 * byte payload as the result.
 */
package app.request;

import app.billing.AppConfig;
import app.billing.ActionCommands;
import at.meldalin.quatscha.entities.RegistrationData;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class LoginRequest extends BaseRequest<byte[]> {

    private RegistrationData registration;

    public LoginRequest(RegistrationData registration, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15132;
        this.registration = registration;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        // The base parser is not called here, so no error message is read. Code 133 also carries a
        // user list after the bytes.
        if (errorCode == 133 || errorCode == 134) {
            result = dataStream.readBytes();
            if (errorCode == 133)
                ActionCommands.readUserList(dataStream);
        }
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        dataStream.writeString(AppConfig.getInstallationId());
        dataStream.writeString(registration.userName);
        dataStream.writeString(registration.password);
        dataStream.writeString(registration.confirmPassword);
        dataStream.writeInt(registration.age);

        if (AppConfig.encryptedKey != null) {
            dataStream.writeBytes(AppConfig.encryptedKey, 0, AppConfig.encryptedKey.length);
        } else {
            // An absent key is sent as a zero-length byte block, so the fields that follow keep
            // their positions.
            dataStream.writeBytes(new byte[0], 0, 0);
        }
        dataStream.writeString(AppConfig.latestVersionName);
    }
    
    public int getRegistrationVersion() {
        return registration.age;
    }
}
