/*
 * Requests a page of HomeBlock items by start and count. On error code 100 it reads a reported
 * count followed by that many blocks.
 */
package app.request;

import java.io.IOException;
import java.util.ArrayList;
import app.home.HomeBlock;
import network.ResultCallback;
import stream.DataStream;

public class ItemListRequest extends BaseRequest<ArrayList<HomeBlock>> {

    private int start;
    private int count;

    public ItemListRequest(int i, int count, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b39;
        this.start = i;
        this.count = count;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        if (errorCode == 100) {
            int countReported = in.readInt();
            // Presized to the reported count; for any other code result is not assigned here and
            // can stay null.
            this.result = new ArrayList<HomeBlock>(countReported);

            for (int i = 0; i < countReported; ++i) {
                HomeBlock item = new HomeBlock(in);
                this.result.add(item);
            }
        }

        if (this.result == null) {
            result = null;
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // Start is written before count, matching the constructor's argument order.
        out.writeInt(this.start);
        out.writeInt(this.count);
    }
}
