/*
 * Sends a name, an email and a token as three strings and reads nothing beyond what the base class
 * handles.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class CredentialsRequest extends BaseRequest<Object> {

    public String email;
    public String name;
    public String token;

    public CredentialsRequest(String name, String email, String token, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3afe;
        this.name = name;
        this.email = email;
        this.token = token;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // Written in the constructor's argument order, not in the order the fields are declared.
        out.writeString(this.name);
        out.writeString(this.email);
        out.writeString(this.token);
    }
}
