package app.request;

import at.meldalin.quatscha.entities.Profile;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class FillProfileRequest extends BaseRequest<Void> {

    private int sortOrder;
    private int pageSize;
    private int flags;
    private int startIndex;
    private int endIndex;
    private Profile.Gender entity;

    /**
     * Arguments are stored by position: offset becomes flags and baseOffset becomes sortOrder. The
     * wire order follows the parameter order.
     */
    public FillProfileRequest(Profile.Gender entity, int startDate, int endDate, int maxCount, int offset, int baseOffset, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.entity = entity;
        startIndex = startDate;
        endIndex = endDate;
        pageSize = maxCount;
        flags = offset;
        sortOrder = baseOffset;
        state = 0x3b55;
    }


    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // The gender is written first by Profile, followed by the five ints.
        Profile.writeGender(out, this.entity);
        out.writeInt(startIndex);
        out.writeInt(endIndex);
        out.writeInt(pageSize);
        out.writeInt(flags);
        out.writeInt(sortOrder);
    }
}
