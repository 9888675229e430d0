/*
 * Sends an int item type followed by a string value. Although the class is typed for
 * ActivityEvent, its onComplete only defers to the base class and assigns no result.
 */
package app.request;

import app.model.ActivityEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class ItemStringRequest extends BaseRequest<ActivityEvent> {
    private int itemType;
    /**
     * value is final and fixed at construction; itemType is not final.
     */
    private final String value;

    public ItemStringRequest(int pitemType, String text, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15203;
        itemType = pitemType;
        value = text;
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        // The int goes out before the string, and the string is passed to writeString as it was
        // given to the constructor.
        paramDataOutputStream.writeInt(itemType);
        paramDataOutputStream.writeString(value);
    }
}
