package app.request;

import app.billing.SessionManager;
import app.model.Language;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the languages of the connected server, under command 15221. The slot is the server kind
 * at construction; the reply on 100 is int n, n languages.
 */
public class PhonebookListRequest extends BaseRequest<ArrayList<Language>> {

    private int slot;

    public PhonebookListRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15221;
        slot = SessionManager.getInstance().getServerKind();
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {
            int size = in.readInt();
            result = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                result.add(new Language(in, slot));
            }
        }
    }

    public int getSlot() {
        return slot;
    }
}
