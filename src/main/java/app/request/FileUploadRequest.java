/*
 * Writes the device id hash bytes, the installation id string and the registration id value from
 * shared configuration, with no response parsing of its own.
 */
package app.request;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import response.ItemResult;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class FileUploadRequest extends BaseRequest<ItemResult> {

    public FileUploadRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b57;
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);

        // The whole hash array is written, from offset 0 to its full length.
        out.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        out.writeString(AppConfig.getInstallationId());
        out.writeValue(ActionCommands.getRegistrationId());
    }
}
