/*
 * Sends two ints and, on errorCode 100, reads an int marker followed by at most one ResponseBody.
 * result holds that record or stays null.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class PairEntityRequest extends BaseRequest<app.model.ResponseBody> {
    private int first;
    private int second;

    public PairEntityRequest(int pfirst, int psecond, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        first = pfirst;
        second = psecond;
        state = 15181;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);

        if (errorCode == 100) {
            // Only a marker of exactly 1 means a record follows. A marker of 0 or any other value
            // leaves result null and reads nothing more.
            int i = paramDataInputStream.readInt();
            if (i == 1)
            {
                result = new app.model.ResponseBody();
                result.readFrom(paramDataInputStream);
            }
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // first is written before second, as given to the constructor.
        paramDataOutputStream.writeInt(first);
        paramDataOutputStream.writeInt(second);
    }
}
