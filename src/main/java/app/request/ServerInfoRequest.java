/*
 * On error code 100 reads a server name and a version string. Both start empty and stay empty for
 * any other code. Nothing is written beyond the base class body.
 */
package app.request;

import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class ServerInfoRequest extends BaseRequest<Object> {

    public String serverName = "";
    public String serverVersion = "";

    public ServerInfoRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b15;
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        if (errorCode == 100) {
            this.serverName = in.readString();
            this.serverVersion = in.readString();
        }
    }
}
