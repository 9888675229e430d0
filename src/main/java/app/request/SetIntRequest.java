/*
 * Sends one int value and is built with a null callback and tag and with hasBody set to false. It
 * has no reply handling of its own.
 */
package app.request;

import stream.DataStream;

import java.io.IOException;

public class SetIntRequest extends BaseRequest<Void> {
    private int value;
    public SetIntRequest(int pvalue)  {
        super(null, null);
        hasBody = false;
        value = pvalue;
        state = 15180;
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(value);
    }
}
