/*
 * Sends two ints, first and then second, and leaves everything about the reply to BaseRequest.
 * result is never set here.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class IntPairRequest extends BaseRequest<Object> {
    private int first;
    private int second;

    public IntPairRequest(int pfirst, int psecond, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        first = pfirst;
        second = psecond;
        state = 15194;
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The order follows the constructor arguments: IntPairRequest(5, 9, ...) writes 5 and then
        // 9.
        paramDataOutputStream.writeInt(first);
        paramDataOutputStream.writeInt(second);
    }
}
