/*
 * Sends two ints, first then second, and maps the reply's errorCode onto a Boolean result: TRUE
 * for 100 and FALSE for any other code. It has the same shape as BoolPairRequest and differs only
 * in the state value it sets.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class IntPairBoolRequest extends BaseRequest<Boolean> {
    public int second;
    public int first;

    public IntPairBoolRequest(int pfirst, int psecond, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15011;
        second = psecond;
        first = pfirst;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException {
        super.onComplete(paramDataInputStream);
        // After onComplete, result is never null. The base class has already set errorCode by the
        // time this check runs, because super.onComplete is called first.
        if (this.errorCode == 100) {
            result = Boolean.TRUE;
        }
        else {
            result = Boolean.FALSE;
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(first);
        paramDataOutputStream.writeInt(second);
    }
}
