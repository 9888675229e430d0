/*
 * Sends the device id hash bytes and then the installation id. On errorCode 100 it reads four
 * values back into public fields, which the caller can inspect after completion.
 */
package app.request;

import app.billing.AppConfig;
import response.ItemResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ClientInfoRequest extends BaseRequest<ItemResult> {

    public String name;
    public int type;
    public long id;
    public int flags;

    public ClientInfoRequest(ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        this.state = 15192;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);

        if (errorCode == 100) {
            // The read order is fixed by the reply: string name, int type, int flags, then a long
            // id. When errorCode is not 100 the fields keep their defaults (null, 0, 0, 0L).
            name = paramDataInputStream.readString();
            type = paramDataInputStream.readInt();
            flags = paramDataInputStream.readInt();
            id = paramDataInputStream.readLong();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The byte block goes first and the installation id second. AppConfig.deviceIdHash must be
        // non-null or this line throws.
        paramDataOutputStream.writeBytes(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        paramDataOutputStream.writeString(AppConfig.getInstallationId());
    }
}
