/*
 * Loads one page of MediaItem entries for a SortFilter and a type id. It wraps them in an ItemList
 * with the reported total and stores that page in EntityCache under the filter. The request body
 * changes with the kind of list the filter reports.
 */
package app.request;

import app.billing.EntityCache;
import app.model.ItemList;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.SortFilter;
import java.io.IOException;
import java.util.ArrayList;
import network.ResultCallback;
import stream.DataStream;

public class PlaceListRequest extends BaseRequest<ItemList> {

    public SortFilter place;
    private int typeId;

    public PlaceListRequest(SortFilter item, int type, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        place = item;
        typeId = type;
        state = 0x3b3e;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        if (errorCode == 100) {
            int count = in.readInt();
            int totalCount = in.readInt();
            ArrayList<MediaItem> items = new ArrayList<>(count);
            for (int i=0;i<count;++i) {
                MediaItem item = new MediaItem();
                item.readFull(in);
                items.add(item);
            }
            // The page always starts at 0; for 20 items out of a total of 57 this builds
            // ItemList(0, 20, 57, items).
            this.result = new ItemList(0, count, totalCount, items);
            this.result.newsItem = place;
            EntityCache.getInstance().putPage(place, this.result);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // Layout: list type; then the offset for group lists or the category id for favorite
        // lists; then type id and sort order; then owner, limit and hidden flag for group lists
        // only. Group is checked first, so a filter that reports both writes only the offset.
        out.writeInt(place.getListType());

        if (place.isGroupList()) {
            out.writeInt(place.getOffset());
        }
        else if (place.isFavoriteList()) {
            out.writeInt(place.getCategoryId());
        }

        out.writeInt(typeId);
        out.writeInt(place.getSortOrder());

        if (place.isGroupList()) {
            out.writeInt(place.getOwnerUserId());
            out.writeInt(place.getLimit());
            out.writeBoolean(place.isIncludeHidden());
        }
    }
}
