package app.request;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.RegistrationData;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Creates a new account under command 15137: installation id, e-mail, password, nick, birthday
 * (ms, -1 none), gender, orientation, status, the consents (int n, id and accepted each), the key
 * (empty when none) and the ip token. Replies 100, 136 and 137 carry the key bytes first; 137
 * then the user list.
 */
public class RegistrationRequest extends BaseRequest<byte[]> {

    private RegistrationData registration;

    public RegistrationRequest(RegistrationData registration, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15137;
        this.registration = registration;
    }

    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        if (errorCode == 100 || errorCode == 136 || errorCode == 137) {
            result = dataStream.readBytes();
            if (errorCode == 137) {
                ActionCommands.readUserList(dataStream);
            }
        }
        super.onComplete(dataStream);
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeString(AppConfig.getInstallationId());
        dataStream.writeString(registration.email);
        // The e-mail form keeps the password in cityName (as RegisterRequest sends it).
        dataStream.writeString(registration.cityName);
        dataStream.writeString(registration.zipCode);
        dataStream.writeLong(registration.birthday != null ? registration.birthday.getTimeInMillis() : -1L);
        Profile.writeGender(dataStream, registration.gender);
        dataStream.writeInt(registration.countryId);
        dataStream.writeInt(registration.status);
        if (registration.interests != null) {
            dataStream.writeInt(registration.interests.size());
            for (ConsentItem item : registration.interests) {
                dataStream.writeInt(item.id);
                dataStream.writeBoolean(item.accepted);
            }
        } else {
            dataStream.writeInt(0);
        }
        if (AppConfig.encryptedKey != null) {
            dataStream.writeBytes(AppConfig.encryptedKey, 0, AppConfig.encryptedKey.length);
        } else {
            dataStream.writeBytes(new byte[0], 0, 0);
        }
        dataStream.writeString(AppConfig.latestVersionName);
    }
}
