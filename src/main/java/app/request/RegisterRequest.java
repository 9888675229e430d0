/*
 * Sends a registration under code 15136 with the installation ID, email, city, terms flag, an
 * optional key and the latest version name. A reply with code 137 yields a byte payload and a user
 * list.
 */
package app.request;

import app.billing.AppConfig;
import app.billing.ActionCommands;
import at.meldalin.quatscha.entities.RegistrationData;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class RegisterRequest extends BaseRequest<byte[]> {

    private RegistrationData registration;

    public RegisterRequest(RegistrationData registration, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15136;
        this.registration = registration;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        if (errorCode == 137) {
            result = dataStream.readBytes();
            ActionCommands.readUserList(dataStream);
        }
        // The base parser runs after the payload. Because 137 is not in its no-message list, it
        // then reads an error message string that follows the user list.
        super.onComplete(dataStream);
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeString(AppConfig.getInstallationId());

        dataStream.writeString(registration.email);

        dataStream.writeString(registration.cityName);
        dataStream.writeBoolean(registration.acceptedTerms);

        if (AppConfig.encryptedKey != null) {
            dataStream.writeBytes(AppConfig.encryptedKey, 0, AppConfig.encryptedKey.length);
        } else {
            dataStream.writeBytes(new byte[0], 0, 0);
        }
        dataStream.writeString(AppConfig.latestVersionName);
    }
}
