package app.request;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import home.ItemResult;
import java.io.IOException;
import network.RequestHandler;
import stream.DataStream;

public class FileUploadRequest extends BaseRequest<ItemResult> {

    public FileUploadRequest(RequestHandler callback, Object callbackArg) {
        super(callback, callbackArg);
        requestCode = 0x3b57;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);

        // Sends the device hash bytes, then the installation id, then the registration value. The
        // hash must be set before sending.
        out.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        out.writeString(AppConfig.getInstallationId());
        out.writeValue(ActionCommands.getRegistrationId());
    }
}
