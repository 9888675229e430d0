/*
 * Sends an int kind followed by a string and reports a Boolean result, TRUE when errorCode is 100
 * and FALSE otherwise. Nothing in the reply is read here beyond what BaseRequest reads.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class BooleanStringRequest extends BaseRequest<Boolean> {
    private int kind;
    private String text;

    public BooleanStringRequest(int pkind, String pgn, ResultCallback pcallback, Object paramObject) {
        super(pcallback, paramObject);
        this.state = 15012;
        kind = pkind;
        text = pgn;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        if (errorCode == 100) {
            result = Boolean.TRUE;
        }
        else {
            result = Boolean.FALSE;
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The int kind goes before the text. Swapping these two writes changes the byte layout of
        // the body.
        paramDataOutputStream.writeInt(kind);
        paramDataOutputStream.writeString(text);
    }
}
