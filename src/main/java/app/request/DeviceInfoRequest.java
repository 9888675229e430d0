package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Asks the server to send the validation e-mail to this address, under command 15220.
 */
public class DeviceInfoRequest extends BaseRequest<Void> {
    private String mail;

    public DeviceInfoRequest(String mail, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15220;
        this.mail = mail;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeString(mail);
    }
}
