/*
 * Sends a kind value followed by a length-prefixed int array. Reply handling is left entirely to
 * BaseRequest.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class IntArrayRequest extends BaseRequest<Object> {
    private int kind;
    private int[] values;

    public IntArrayRequest(int pkind, int[] pvalues, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        state = 15155;
        kind = pkind;
        values = pvalues;
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(kind);
        // The length precedes the elements: kind 4 with values {10, 20} writes 4, 2, 10, 20. An
        // empty array writes only the kind and 0.
        paramDataOutputStream.writeInt(values.length);
        for (int v : values)
            paramDataOutputStream.writeInt(v);
    }
}
