package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Saves the answers of the privacy consent dialog, under command 15213: int n, then each box's id
 * and whether it was accepted.
 */
public class PrivacySettingsRequest extends BaseRequest<Void> {
    private ArrayList<ConsentItem> consents;

    public PrivacySettingsRequest(ArrayList<ConsentItem> consents, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15213;
        this.consents = consents;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(consents.size());
        for (ConsentItem item : consents) {
            stream.writeInt(item.id);
            stream.writeBoolean(item.accepted);
        }
    }
}
