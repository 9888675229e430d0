/*
 * Refreshes an existing MediaItem in place. It sends the item's level and whether a list is
 * wanted, then on error code 100 reads the full item into that same object. When a list was
 * requested it also reads UserInfo entries, reverses them into the item's items, and finally puts
 * the item into EntityCache.
 */
package app.request;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.UserInfo;
import app.billing.EntityCache;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import network.ResultCallback;
import stream.DataStream;

public class MediaItemRequest extends BaseRequest<MediaItem> {

    private MediaItem entity;
    boolean hasList;

    public MediaItemRequest(MediaItem type, boolean loadList, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b41;
        entity = type;
        hasList = loadList;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {

            entity.readFull(in);

            // The list is read only when it was requested, so this flag has to match the one sent
            // in writeTo for the stream to line up.
            if (hasList) {
                int countReported = in.readInt();
                ArrayList<UserInfo> data = new ArrayList<UserInfo>();

                for (int i = 0; i < countReported; ++i) {
                    UserInfo item = new UserInfo();
                    item.readFields(in);
                    data.add(item);
                }

                Collections.reverse(data);
                entity.items = data;
            }

            this.result = entity;
            EntityCache.getInstance().putItem(entity);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(entity.getLevel());
        out.writeBoolean(hasList);
    }
}
