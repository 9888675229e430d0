/*
 * Carries no body beyond the base header. Once the base close logic has run, it posts a
 * RefreshEvent on the default EventBus.
 */
package app.request;

import app.events.RefreshEvent;
import network.ResultCallback;
import stream.DataStream;
import de.greenrobot.event.EventBus;

import java.io.IOException;

public class NotifyRequest extends BaseRequest<Void> {

    public NotifyRequest(ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.state = 15197;
    }
    @Override
    public void onClose() {
        super.onClose();
        // The event is posted on every close, whatever errorCode the reply carried.
        EventBus.getDefault().post(new RefreshEvent());
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
    }
}
