/*
 * Fetches a page of tickets under code 15047, sending the offset and limit. On code 100 it reads a
 * count followed by that many tickets into a new list.
 */
package app.request;

import at.meldalin.quatscha.entities.Ticket;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class TicketListRequest extends BaseRequest<ArrayList<Ticket>> {
    private int offset;
    private int limit;
    
    public TicketListRequest(int offset, int limit, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15047;
        this.offset = offset;
        this.limit = limit;
    }
    
    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        if (errorCode == 100) {
            int len = dataStream.readInt();
            // A negative count aborts with IOException before the list is created.
            if (len < 0) {
                throw new IOException("Invalid ticket count: " + len);
            }
            // On any other code, result is left untouched, which is null for a fresh request.
            result = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                result.add(new Ticket(dataStream));
            }
        }
    }
    
    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        super.writeTo(dataStream);
        dataStream.writeInt(offset);
        dataStream.writeInt(limit);
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
