/*
 * Reads a status int from the front of the reply into a public field and then lets BaseRequest
 * parse the rest.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class StatusRequest2 extends BaseRequest<Void> {
    public int status;

    public StatusRequest2(ResultCallback pcallback, Object calllbackTag) {
        super(pcallback, calllbackTag);
        state = 15195;

    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        // The read happens before super.onComplete because the status int sits ahead of the base
        // fields; reordering the two calls would misread both.
        status = paramDataInputStream.readInt();
        super.onComplete(paramDataInputStream);
    }
}
