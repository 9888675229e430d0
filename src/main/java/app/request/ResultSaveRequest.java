/*
 * Sends a slot number and, on error code 100, reads a BillingHelper from the response and saves it
 * in BillingInfoStore under the same slot.
 */
package app.request;

import app.model.BillingHelper;
import app.billing.BillingInfoStore;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class ResultSaveRequest extends BaseRequest<Void> {

    private int slot;

    public ResultSaveRequest(int slot, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b69;
        // Kept so that completion stores the answer under the same number that was sent.
        this.slot = slot;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {
            BillingHelper info = BillingHelper.readFrom(in);
            BillingInfoStore.saveBillingInfo(slot, info);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(slot);
    }
}
