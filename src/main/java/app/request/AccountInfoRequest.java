/*
 * The constructor fixes the command and the partner, writeTo appends partnerId after the base
 * request's output, and onComplete lets the base read the reply before parsing permission data.
 */
package app.request;

import app.model.PmPermissionData;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Asks what a private conversation with partnerId allows, under command 15219. The reply on 100
 * is a PmPermissionData.
 */
public class AccountInfoRequest extends BaseRequest<PmPermissionData> {
    private int partnerId;

    public AccountInfoRequest(int partnerId, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15219;
        this.partnerId = partnerId;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        // Result is only assigned on status 100. On any other status no permission data is read
        // here.
        if (errorCode == 100) {
            result = new PmPermissionData(stream);
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(partnerId);
    }
}
