package app.request;

import app.billing.SessionManager;
import app.model.Location;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the locations (regions) of the connected server, under command 15222. The slot is the
 * server kind at construction; the reply on 100 is int n, n locations.
 */
public class PhonebookGroupListRequest extends BaseRequest<ArrayList<Location>> {

    private int slot;

    public PhonebookGroupListRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15222;
        slot = SessionManager.getInstance().getServerKind();
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {
            int size = in.readInt();
            result = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                result.add(new Location(in, slot));
            }
        }
    }

    public int getSlot() {
        return slot;
    }
}
