/*
 * Sends one string and, on errorCode 100, reads a string back as result. Other codes leave result
 * null.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class StringValueRequest extends BaseRequest<String> {
    private String text;
    
    public StringValueRequest(String pgn, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        text = pgn;
        this.state = 15104;
    }

    /**
     * The override only delegates, so close behaviour is entirely the base class's.
     */
    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        if (this.errorCode == 100)
        {
            // The reply string is read only after the base class has consumed its own fields.
            result = paramDataInputStream.readString();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeString(text);
    }
}
