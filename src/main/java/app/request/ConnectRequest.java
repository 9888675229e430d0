/*
 * Reads its own result code from the front of the reply before the base class parses the rest. On
 * close it refreshes BillingHelper, using refresh(true) whenever that code is not 100.
 */
package app.request;

import network.ResultCallback;
import app.model.BillingHelper;
import stream.DataStream;

import java.io.IOException;

public class ConnectRequest extends BaseRequest<Void> {
    public int resultCode;
    public String errorMessage2;

    public ConnectRequest(ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        state = 15103;
    }

    @Override
    public void onClose() {
        super.onClose();
        // resultCode is set only in onComplete. If that never ran, the code is still 0, which also
        // takes the refresh(true) path.
        if (resultCode != 100) {
            BillingHelper.refresh(true);
        }
        else {
            BillingHelper.refresh();
        }
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        // Reading before super.onComplete means these values come ahead of the base fields in the
        // stream, and moving the call would misalign the parse. The message is present only for
        // codes other than 100.
        resultCode = paramDataInputStream.readInt();
        if (resultCode != 100) {
            errorMessage2 = paramDataInputStream.readString();
        }
        super.onComplete(paramDataInputStream);
    }
}
