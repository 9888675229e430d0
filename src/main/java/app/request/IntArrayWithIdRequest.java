/*
 * Sends one int id followed by a length-prefixed int array, with no reply parsing of its own
 * beyond BaseRequest.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class IntArrayWithIdRequest extends BaseRequest<Object> {
    private int id;
    private int[] ids;

    public IntArrayWithIdRequest(int pid, int[] pids, ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        state = 15156;
        id = pid;
        ids = pids;
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeInt(id);
        // For id 8 and ids {1, 2, 3} the body is 8, 3, 1, 2, 3. A null ids array throws
        // NullPointerException here.
        paramDataOutputStream.writeInt(ids.length);
        for (int v : ids)
            paramDataOutputStream.writeInt(v);
    }
}
