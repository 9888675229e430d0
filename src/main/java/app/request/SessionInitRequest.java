/*
 * On completion reads a page count and a version label into AppConfig, whatever the error code. On
 * close it refreshes billing data, logging any failure, and then posts an UpdateEvent on the
 * default EventBus.
 */
package app.request;

import app.model.BillingHelper;
import app.billing.AppConfig;
import app.billing.Logger;
import de.greenrobot.event.EventBus;
import app.events.UpdateEvent;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class SessionInitRequest extends BaseRequest<Void> {
    public SessionInitRequest(ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b59;
    }

    @Override
    public void onClose() {
        super.onClose();

        // A failing refresh is only logged, so the event below is still posted.
        try {
            BillingHelper.refresh();
        } catch (Exception e) {
            Logger.logError("", e);
        }

        EventBus.getDefault().post(new UpdateEvent());
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        AppConfig.pageCount = in.readInt();
        AppConfig.appVersionLabel = in.readString();
    }
}
