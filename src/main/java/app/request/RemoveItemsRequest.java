/*
 * Sends a length-prefixed list of ids and, on errorCode 100, reads a replacement photo id from the
 * reply. On close it empties EntityCache. If the signed-in user's current photo was among the
 * removed ids, it swaps in that replacement and announces the change on EventBus.
 */
package app.request;

import app.billing.EntityCache;
import app.billing.SessionManager;
import at.meldalin.quatscha.entities.Profile;
import app.events.ProfileChangedEvent;
import network.ResultCallback;
import stream.DataStream;
import de.greenrobot.event.EventBus;

import java.io.IOException;

public class RemoveItemsRequest extends BaseRequest<Void> {
    private int[] ids;
    /**
     * Starts at 0 and is set only by onComplete on code 100. onClose reads it afterwards, so it
     * relies on onComplete having run first.
     */
    private int newPhotoId;

    public RemoveItemsRequest(int[] pids, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        newPhotoId = 0;
        this.ids = pids;
        this.state = 15176;
    }

    @Override
    public void onClose() {
        // The base close runs first. The cache clear and the photo check follow only for code 100.
        super.onClose();
        if (errorCode == 100) {
            EntityCache.getInstance().clear();
            final Profile user = SessionManager.getInstance().getUser();
            // A photo id of 0 or less skips the scan. Example: ids {5, 9}, user photo 9 and a
            // reply value of 4 give the user photo 4 and one ProfileChangedEvent; a user photo of
            // 7 changes nothing.
            if (user != null && user.getPhotoId() > 0) {
                for (int id : ids) {
                    // Only the first match counts. The photo id becomes newPhotoId and a
                    // ProfileChangedEvent is created and handed on.
                    if (user.getPhotoId() == id) {
                        user.setPhotoId(newPhotoId);
                        EventBus.getDefault().post(new ProfileChangedEvent());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        if (this.errorCode == 100) {
            newPhotoId = paramDataInputStream.readInt();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);

        // The count is written first, then each id in array order.
        paramDataOutputStream.writeInt(this.ids.length);
        for (int id : ids)
            paramDataOutputStream.writeInt(id);
    }
}
