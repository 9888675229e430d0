/*
 * Sends one source id paired with each id of a target set, and reads back a list of ints. The
 * result is an empty list for any code other than 100.
 */
package app.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import network.ResultCallback;
import stream.DataStream;

public class IdSetRequest extends BaseRequest<ArrayList<Integer>> {

    private int sourceId;
    private Set<Integer> targetIds;

    public IdSetRequest(int sourceId, Set<Integer> fee, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.sourceId = sourceId;
        this.targetIds = fee;
        state = 0x3b05;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        result = new ArrayList<Integer>();

        if (this.errorCode == 100) {
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                this.result.add(in.readInt());
            }
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // The count is followed by one source and target pair per element, so for source 3 and set
        // {7, 9} the body is 2, 3, 7, 3, 9, in the set's iteration order.
        out.writeInt(targetIds.size());
        for (Integer targetUserId : targetIds) {
            out.writeInt(this.sourceId);
            out.writeInt(targetUserId);
        }
    }
}
