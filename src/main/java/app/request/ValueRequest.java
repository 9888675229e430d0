/*
 * Sends a type int and, on errorCode 100, reads one int into the public value field. BaseRequest
 * is used raw, so result has no type and is not set here.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ValueRequest extends BaseRequest {
    private int type;
    public int value;

    public ValueRequest(int ptype, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        type = ptype;
        state = 15200;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException {
        super.onComplete(paramDataInputStream);
        if (errorCode == 100) {
            // value stays 0 for any other code, so callers need errorCode to tell that case apart
            // from a reply of 0.
            value = paramDataInputStream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(type);
    }
}
