package app.request;

import event.RefreshEvent;
import network.ResultCallback;
import stream.DataStream;
import v3.c_2;

import java.io.IOException;

/**
 * Sends no body fields under command 15197.
 */
public class NotifyRequest extends BaseRequest<Void> {

    public NotifyRequest(ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.commandId = 15197;
    }
    @Override
    public void onClose() {
        super.onClose();
        // A RefreshEvent is created and handed on after the base close handling, whatever the
        // response code.
        c_2.d().k(new RefreshEvent());
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
    }
}
