/*
 * Holds one page of media items with its page number, page size and total, and answers per-index
 * queries about those items. The list passed to a constructor is stored as given, so setItem
 * writes through to the caller's list. The no-argument constructor starts with an empty list and
 * zero paging values.
 */
package app.model;

import at.meldalin.quatscha.common.MultimediaContentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemList implements Serializable {
    public at.meldalin.quatscha.entities.SortFilter newsItem;
    private int pageSize;
    private int page;
    private int total;
    protected List<at.meldalin.quatscha.entities.MediaItem> items = new ArrayList<at.meldalin.quatscha.entities.MediaItem>();

    public ItemList() {
    }

    public at.meldalin.quatscha.entities.MediaItem getItem(int which) {

        // An index past the end is clamped to the last item: size 3 with which 5 returns index 2.
        // An empty list or a negative index still reaches get and throws.
        if (items != null && items.size() > 0 && items.size() <= which) {
            return items.get(items.size() - 1);
        }

        return items.get(which);
    }

    public int calcList() {

        int ctr = 0;

        // Counts items whose total is 2 or 0, iterating a copy rather than the live list.
        ArrayList<at.meldalin.quatscha.entities.MediaItem> cpy = copyItems();

        for (at.meldalin.quatscha.entities.MediaItem itm : cpy) {
            if (itm.total == 2 || itm.total == 0) {
                ctr++;
            }
        }

        return ctr;
    }

    public int getItemLevel(int which) {
        return items.get(which).getLevel();
    }

    public ArrayList<at.meldalin.quatscha.entities.MediaItem> copyItems() {
        return new ArrayList<at.meldalin.quatscha.entities.MediaItem>(items);
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getItemName(int which) {
        return items.get(which).title;
    }

    public int getPage() {
        return page;
    }

    public int getTotal() {
        return total;
    }

    public MultimediaContentType getItemMediaType(int i) {
        return items.get(i).getType();
    }

    public void setItem(int which, at.meldalin.quatscha.entities.MediaItem mi) {
        items.set(which, mi);
    }

    public ItemList(List<at.meldalin.quatscha.entities.MediaItem> items) {
        this.items = items;
    }

    public ItemList(int page, int pageSize, int total, List<at.meldalin.quatscha.entities.MediaItem> items) {
        this(items);
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public int getItemCount() {
        return items.size();
    }
}
