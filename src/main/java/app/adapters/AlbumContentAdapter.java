/*
 * Arranges an album's media items into rows of thumbnails for a list view, where each adapter
 * position is one horizontal strip rather than one item. setContent, reload or refresh must run
 * first: they store the list, optionally filter it in server mode 3, and call buildRows. buildRows
 * packs items by unit width (16 for premium, 9 otherwise), and computeRowSizes stores pixel sizes
 * per item in rowSizes. getView reads rows and rowSizes to build each strip, inserts an optional
 * swipe tile, and shows an empty or loading view when there is no content. Clicks either open the
 * content viewer or, in selection mode, toggle ids in selectedIds.
 */
package app.adapters;

import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.SessionManager;
import app.model.ItemList;
import app.model.ResponseBody;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.SwipeStatusView;
import at.meldalin.quatscha.views.UgcContentPreviewView;
import at.meldalin.quatscha.views.UserModeUgcView;
import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.HashSet;

public class AlbumContentAdapter extends BaseAdapter {

    public static final int TYPE_CONTENT = 0;
    public static final int TYPE_TILES = 1;

    /**
     * The list as last passed to setContent; reload rebuilds from it, so an unfiltered copy stays
     * available after contentList is replaced.
     */
    private ItemList fullContentList;
    /**
     * The list actually shown; same as fullContentList except in server mode 3 with mode 131072,
     * where it holds only items whose total is 1.
     */
    private ItemList contentList;
    /**
     * Maps a row index to the items in that row; rebuilt completely by buildRows.
     */
    private SparseArray<ArrayList<MediaItem>> rows = new SparseArray<>();
    /**
     * Pixel width and height per item, keyed by getLevel(); items sharing that value overwrite
     * each other's entry.
     */
    private SparseArray<int[]> rowSizes = new SparseArray<>();
    private String albumKey; //album key, passed on when reloading or opening content
    private ResponseBody albumInfo;
    private BaseActivity host;
    private Handler handler = new Handler();
    /**
     * Display width in pixels, measured once in the constructor; every row width is a fraction of
     * it.
     */
    private int containerWidth;
    /**
     * False until the first setContent, so getView shows the loading text instead of an empty
     * message.
     */
    private boolean loaded = false;
    /**
     * Chooses the empty message: -1006 and -1009 have their own texts, and any other value shows
     * the album empty view with its upload button.
     */
    private int emptyType;
    private boolean splitLayout;
    /**
     * Read only by buildRows, so openPanel takes effect at the next rebuild.
     */
    private boolean panelOpen = false;
    private boolean hasSwipeTile = false;
    /**
     * Adapter position of the swipe tile; row positions after it are shifted back by one in
     * getView.
     */
    private int swipeTilePos = -1;
    private MediaItem swipeItem = null;
    private SwipeStatusView.Status swipeDirection;
    //SELECTION
    private boolean selectionMode;
    /**
     * Holds getLevel() values rather than positions, so a selection survives row rebuilds.
     */
    private HashSet<Integer> selectedIds;
    private ActionMode actionModeCallback;
    private View.OnLongClickListener longClickListener;

    public AlbumContentAdapter(BaseActivity host, boolean split) {
        this.host = host;
        selectedIds = new HashSet<>();
        containerWidth = UiHelper.getDisplayWidth(host);
        setSplitLayout(split);
    }

    /**
     * Packs contentList into rows greedily: items are added in order while their unit sum stays
     * within album_contentrow_count. For example, with a row width of 34, normal, premium, normal
     * fills 9+16+9 = 34 exactly; one more normal item would make 43, so the row closes and that
     * item starts the next row. The last row is sized against a virtually filled width so its
     * thumbnails keep normal proportions instead of stretching.
     */
    private void buildRows() {
        ArrayList<MediaItem> contents = contentList.copyItems();
        // Both maps are cleared first so rows from a previous list never survive.
        rows.clear();
        rowSizes.clear();

        final int rowWidth = host.getResources().getInteger(R.integer.album_contentrow_count);
        ArrayList<MediaItem> currentRow = new ArrayList<>(5);
        int idx = 0;
        int counter = 0;
        int total = 0;

        for (MediaItem item : contents) {
            int length = item.premium ? 16 : 9;

            //COLLECT ITEMS
            if (total + length > rowWidth) {
                //ROW FULL
                rows.append(idx, currentRow);
                // Full rows get increase=true so the last thumbnail absorbs pixel rounding and the
                // row spans the whole width.
                computeRowSizes(currentRow, total, true);
                idx++;

                //NEW ROW
                currentRow = new ArrayList<>(5);
                total = 0;
            }
            //CONTINUE COLLECTING
            if (splitLayout && panelOpen && counter >= AppConfig.maxLength) {
                //TILE: LIMIT REACHED
                item.index = 4;
            }
            currentRow.add(item);
            counter++;
            total += length;
        }

        //ADJUST LAST ROW
        if (currentRow.size() != 0) {
            rows.append(idx, currentRow);

            //WIDTH OF LAST ROW, FILLED UP WITH VIRTUAL PICTURES. MAY BE SMALLER THAN FULL WIDTH
            int max = total;

            // Pads the last row's total with virtual items, 16 units while at least 16 remain,
            // else 9, stopping once fewer than 9 are left. For example, with width 34 and a lone
            // premium item (16), rest 18 adds 16 for 32, then rest 2 stops, so the item takes
            // 16/32 of the width rather than all of it.
            while (max + 9 <= rowWidth) {
                int rest = rowWidth - max;

                if (rest >= 16) {
                    //FIT LONG PICTURE
                    max += 16;
                } else if (rest >= 9) {
                    //FIT NORMAL PICTURE
                    max += 9;
                }
            }
            // increase=false keeps the computed widths, leaving blank space at the end of a short
            // last row.
            computeRowSizes(currentRow, max, false);
        }
    }

    /**
     * Turns units into pixels: each item gets units/total of containerWidth, truncated to int, and
     * its height is three quarters of the width for premium items and four thirds otherwise. With
     * containerWidth 1000 and total 34, a normal item is 264 wide and 352 high, and a premium item
     * is 470 wide and 352 high, so a mixed row has nearly one height.
     */
    private void computeRowSizes(ArrayList<MediaItem> row, float total, boolean increase) {
        float proportion;
        int rw = 0;
        boolean premium;

        for (int i = 0; i < row.size(); i++) {
            // calc width
            final MediaItem item = row.get(i);
            premium = item.premium;
            proportion = (100f / total) * (premium ? 16 : 9);
            int containerw = (int) (((float) containerWidth / 100f) * proportion);
            // rw tracks the pixels used so far so the last item can take the rounding remainder.
            rw += containerw;

            //IF LAST ROW ELEMENT, FILL SPACE, IF MORE THAN ONE ELEMENT IN ROW
            if (increase && i == row.size() - 1 && row.size() > 1) {
                // In the example row 264 + 470 + 264 = 998, so the last item grows to 266; a row
                // with a single item is not stretched.
                containerw += containerWidth - rw;
            }
            int container = premium ? (int) ((float) containerw / 4f * 3f)
                    : (int) ((float) containerw / 3f * 4f);
            rowSizes.put(item.getLevel(), new int[]{containerw, container});
        }
    }

    private boolean isSplitLayout() {
        return splitLayout;
    }

    @Override
    public int getCount() {
        int count = rows != null ? rows.size() : 0;

        // With no rows a single placeholder position is reported so getView can show the loading
        // or empty view.
        if (count == 0) {
            return 1;
        } else {
            // The swipe tile adds one position on top of the rows.
            return count + (hasSwipeTile ? 1 : 0);

        }
    }

    @Override
    public int getViewTypeCount() {
        // One type for content rows, which the empty view also uses, and one for the swipe tile,
        // matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasSwipeTile && position == swipeTilePos) {
            return TYPE_TILES;
        } else {
            return TYPE_CONTENT;
        }
    }

    @Override
    public MediaItem getItem(int position) {
        // Looks up the position in the flat content list, independent of how items are grouped
        // into rows.
        return contentList != null && position < contentList.getItemCount() ? contentList.getItem(position) : null;
    }

    /**
     * searches for item with id in the current content list
     */
    public MediaItem findItemById(int id) {
        // Linear scan over a copy of the list; returns the first item whose getLevel() equals id,
        // or null when there is no match or no list.
        if (contentList != null) {
            for (MediaItem mediaItem : contentList.copyItems()) {
                if (mediaItem.getLevel() == id) {
                    return mediaItem;
                }
            }
        }
        return null;
    }

    public int getContentCount() {
        return contentList == null ? 0 : contentList.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Constant id for every position; the adapter does not declare stable ids.
        return 0;
    }

    /**
     * Shared by every thumbnail; it reads the MediaItem that getView stores as the view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() == null || !(view.getTag() instanceof MediaItem)) {
                return;
            }
            MediaItem item;

            if (!selectionMode) {
                item = (MediaItem) view.getTag();

                if (contentList == null) {
                    return;
                }
                int index = 0;
                int pos = 0;

                // Finds the clicked item's position by identity in the current list; if it is not
                // found, the viewer opens at index 0.
                for (MediaItem mediaItem : contentList.copyItems()) {
                    if (mediaItem != item) {
                        pos++;
                        continue;
                    }

                    // Items that buildRows marked with index 4 open the freemium dialog instead of
                    // the viewer.
                    if (mediaItem.index == 4) {
                        //LIMIT REACHED
                        UiHelper.showFreemiumDialog(16, host, host.getSupportFragmentManager());
                        return;
                    }
                    index = pos;
                    break;
                }
                UiHelper.openUgcContentList(host, contentList, albumKey, index);
            } else {
                //SELECTION MODE

                int total;
                item = (MediaItem) view.getTag();
                // toggleSelection already sets a title; the next line replaces it with the count
                // plus the label. actionModeCallback was stored by startSelection before selection
                // mode was switched on.
                toggleSelection(item);
                total = getSelectedCount();
                //SELECTION COUNTER
                actionModeCallback.setTitle(total + " " + host.getString(R.string.pmthreads_menu_markcount));
            }
        }
    };

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        ImageView emptyImg;
        int containerh;
        int containerw;
        View empty;

        // The swipe tile view is created anew on every call, never recycled.
        if (getItemViewType(position) == TYPE_TILES) {
            return new UserModeUgcView(host, handler, swipeDirection, swipeItem, this);
        } else if (contentList == null || contentList.getItemCount() == 0) {
            empty = LayoutInflater.from(host).inflate(R.layout.view_emptylist, group, false);
            View btn = empty.findViewById(R.id.emptylist_click);
            TextView text = empty.findViewById(R.id.emptylist_text);

            // Before the first setContent the loading text shows; afterwards emptyType picks the
            // message.
            if (loaded) {
                if (emptyType == -1006) {
                    //FAVORITES EMPTY
                    text.setText(R.string.ugclist_favorites_empty);
                    btn.setVisibility(View.GONE);

                    emptyImg = empty.findViewById(R.id.emptylist_pic);
                    emptyImg.setImageResource(R.drawable.fav_empty);
                } else if (emptyType == -1009) {
                    //FRIENDS EMPTY
                    text.setText(R.string.ugclist_friends_empty);
                    btn.setVisibility(View.GONE);

                    emptyImg = empty.findViewById(R.id.emptylist_pic);
                    emptyImg.setImageResource(R.drawable.peoplelist_empty);
                } else {
                    //ALBUM EMPTY
                    text.setText(R.string.album_empty);

                    if (btn != null) {
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the upload flow with the album info given through
                                // setAlbumInfo.
                                UiHelper.openUploadFlow(host, albumInfo);
                            }
                        });
                    }
                }
            } else {
                text.setText(R.string.album_loading);
                btn.setVisibility(View.GONE);
            }
            return empty;
        } else {
            /**
             * RECALCULATE POSITION BETWEEN ROWS SIZE AND ITEM COUNT
             */
            int nposition = position;

            // Positions after the tile map back one row; for example, with the tile at 2, position
            // 3 shows row 2. The tile's own position never gets here because it returned above.
            if (hasSwipeTile) {
                if (position > swipeTilePos) {
                    nposition = position - 1;
                }
            }
            ArrayList<MediaItem> rowVctor = rows.get(nposition);
            LinearLayout layoutRow;

            //CREATE NEW ROW OR REMOVE OLD ROW ELEMENTS
            if (view == null || !(view instanceof LinearLayout)) {
                layoutRow = new LinearLayout(host);
                layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                layoutRow = (LinearLayout) view;
                layoutRow.removeAllViews();
            }

            // A position with no row yields an empty strip rather than failing.
            if (rowVctor == null) {
                return layoutRow;
            }
            containerh = 0;
            int[] lengths;

            for (int i = 0; i < rowVctor.size(); i++) {
                final UgcContentPreviewView contentView = new UgcContentPreviewView(host, handler);
                final MediaItem item = rowVctor.get(i);
                lengths = rowSizes.get(item.getLevel());

                if (lengths != null && lengths.length != 0) {
                    containerw = lengths[0];

                    // The first item's height is used for the whole row so the strip stays even.
                    if (i == 0) {
                        containerh = lengths[1];
                    }
                } else {
                    //FALLBACK WHEN NO ROW SIZES WERE COMPUTED
                    containerw = (int) ((float) containerWidth / 100f * ((item.premium ? 16 : 9) * 2.9411764f));
                    if (i == 0) {
                        containerh = i == 0 && item.premium ? containerw / 4 * 3 : containerw / 3 * 4;
                    }
                }

                //DOCUMENTED SIZE
                final QuatschaImageView imageView = contentView.getImage();
                imageView.setInitialHeight(containerh);
                imageView.setInitialWidth(containerw);

                //PARAMETRIZE THUMBNAIL VIEW
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(containerw, containerh);

                // Puts 1 dp gaps between thumbnails but none at the row's outer edges; a
                // single-item row uses the first-item branch and so keeps its right margin.
                if (i == 0) {
                    params.leftMargin = 0;
                    params.rightMargin = UiHelper.dpToPx(1);
                    params.topMargin = UiHelper.dpToPx(1);
                    params.bottomMargin = UiHelper.dpToPx(1);
                } else if (i == rowVctor.size() - 1) {
                    params.leftMargin = UiHelper.dpToPx(1);
                    params.rightMargin = 0;
                    params.topMargin = UiHelper.dpToPx(1);
                    params.bottomMargin = UiHelper.dpToPx(1);
                } else {
                    params.leftMargin = UiHelper.dpToPx(1);
                    params.rightMargin = UiHelper.dpToPx(1);
                    params.topMargin = UiHelper.dpToPx(1);
                    params.bottomMargin = UiHelper.dpToPx(1);
                }

                contentView.setLayoutParams(params);
                /**
                 * FILL ROW
                 */
                layoutRow.addView(contentView);

                //SET OVERLAY
                contentView.setCounts(item.getLikeCount(), item.getCode());
                final QuatschaImageView imageView2 = contentView.getImage();
                // Selection state is read from selectedIds on every bind, which is why each
                // selection change calls notifyDataSetChanged.
                contentView.setSelectedState(selectionMode, selectedIds.contains(item.getLevel()));
                imageView2.setOverlay(item);
                imageView2.setRotateCount(item.count);
                imageView2.setAgeRating(item.total);

                //DISPLAY THUMBNAIL
                imageView2.loadImage(item.getLevel(), item.getType(), item.getMediaId(), !splitLayout, item.index);

                contentView.setTag(item);
                contentView.setOnClickListener(itemClickListener);

                // The long click listener is attached only if one was set before the row is bound.
                if (longClickListener != null) {
                    contentView.setOnLongClickListener(longClickListener);
                }
            }
            return layoutRow;
        }
    }

    /**
     * Only records the flag; the limit marking needs a later refresh or setContent to rebuild the
     * rows.
     */
    public void openPanel() {
        this.panelOpen = true;
    }

    /**
     * The callback is stored before selectionMode is switched on so that item clicks can set its
     * title.
     */
    public void startSelection(ActionMode callback) {
        actionModeCallback = callback;
        selectionMode = true;
        notifyDataSetChanged();
    }

    /**
     * Clears all selected ids and drops the callback, then redraws the rows without selection
     * state.
     */
    public void stopSelection() {
        selectedIds.clear();
        selectionMode = false;
        actionModeCallback = null;
        notifyDataSetChanged();
    }

    public int getFullCount() {
        return fullContentList == null ? 0 : fullContentList.calcList();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Copies the ids in HashSet iteration order, so the order of the array is unspecified.
     */
    public int[] getSelectedIds() {
        int[] ids = new int[selectedIds.size()];
        int pos = 0;

        for (int id : selectedIds) {
            ids[pos] = id;
            pos++;
        }
        return ids;
    }

    /**
     * Rebuilds rows from the current list but leaves the swipe tile fields as they were.
     */
    public void refresh() {
        if (contentList != null) {
            buildRows();
        } else {
            rows.clear();
            rowSizes.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Runs setContent again on fullContentList, so a list filtered for mode 131072 is rebuilt from
     * the unfiltered items with the new direction.
     */
    public void reload(int direction) {
        this.setContent(fullContentList, albumKey, direction);
    }

    public void setEmptyType(int emptyType) {
        this.emptyType = emptyType;
    }

    /**
     * Sets the album content and rebuilds the rows.
     *
     * @param items album content
     * @param key   album key
     * @param mode  swipe direction, only used in server mode 3
     */
    public void setContent(ItemList items, String key, int mode) {
        // loaded is set even for null items, so a null list shows the empty message rather than
        // the loading text.
        loaded = true;
        fullContentList = items;
        contentList = items;
        albumKey = key;

        if (items != null) {
            // Tile state resets on each call and is set again only in split layout with server
            // mode 3.
            hasSwipeTile = false;
            swipeItem = null;
            swipeTilePos = -1;

            int counter = 0;
            MediaItem limitItem = null;
            MediaItem firstInvalid = null;
            boolean firstSet = false;

            if (SessionManager.getInstance().getServerMode() == 3) {
                ArrayList<MediaItem> invalid = new ArrayList<>();

                // Items with total 1 go to invalid and the others are counted. swipeItem becomes
                // the first counted item, firstInvalid the fourth, and limitItem the latest
                // invalid item seen before any of the first four counted items. For example, with
                // A(1), B, C(1), D, E, F, the count reaches 4 at F, so limitItem is C and
                // firstInvalid is F.
                for (MediaItem mitem : contentList.copyItems()) {
                    if (mitem.total == 1) {
                        invalid.add(mitem);
                    } else {
                        counter++;

                        //FIND INVALID IMAGE FOR SWIPE ITEM
                        if (counter <= 4 && invalid.size() > 0) {
                            limitItem = invalid.get(invalid.size() - 1);
                        }

                        if (counter == 4) {
                            firstInvalid = mitem;
                        }

                        if (!firstSet) {
                            swipeItem = mitem;
                            firstSet = true;
                        }
                    }
                }

                // The replacement keeps page and total from the original list, but its item count
                // is the size of the invalid list.
                if (mode == 131072) {
                    //REPLACE LIST WITH INVALID CONTENTS ONLY
                    contentList = new ItemList(contentList.getPage(), invalid.size(), contentList.getTotal(), invalid);
                }
            }
            // Rows are built from the possibly filtered list, so the tile searches below look only
            // in that list.
            buildRows();

            if (isSplitLayout() && SessionManager.getInstance().getServerMode() == 3) {
                swipeDirection = SwipeStatusView.Status.RIGHT;

                if (mode == 131072) {
                    swipeDirection = SwipeStatusView.Status.LEFT;
                }

                if (counter != 0) {
                    // With fewer than four counted items the tile takes the last row's index,
                    // which pushes the last row one position down.
                    if (counter < 4) {
                        //FEW VALID ITEMS: TILE AT THE LAST ROW
                        hasSwipeTile = true;
                        swipeTilePos = rows.size() > 0 ? rows.size() - 1 : 0;
                    } else {
                        hasSwipeTile = true;

                        //SEARCH LAST VALID INDEX
                        if (mode == 131072) {
                            // In mode 131072 the tile follows the row holding limitItem, or comes
                            // first when no invalid item preceded the early counted ones.
                            if (limitItem == null) {
                                swipeTilePos = 0;
                            } else {
                                boolean found = false;

                                for (int i = 0; i < rows.size() && !found; i++) {
                                    ArrayList<MediaItem> row = rows.get(i);

                                    for (MediaItem item : row) {
                                        if (item == limitItem) {
                                            found = true;
                                            swipeTilePos = i + 1;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        //SEARCH FIRST VALID INDEX
                        if (mode == 262144) {
                            boolean found = false;

                            for (int i = 0; i < rows.size() && !found; i++) {
                                ArrayList<MediaItem> row = rows.get(i);

                                for (MediaItem item : row) {
                                    if (item == firstInvalid) {
                                        found = true;
                                        swipeTilePos = i + 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A null list clears the rows, so getCount falls back to the single placeholder.
            rows.clear();
            rowSizes.clear();
        }
        notifyDataSetChanged();
    }

    public void setAlbumInfo(ResponseBody info) {
        albumInfo = info;
    }

    public void setSplitLayout(boolean splitLayout) {
        this.splitLayout = splitLayout;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Adds or removes the item's getLevel() value; the title shows the count, or the label alone
     * when nothing is selected.
     */
    public void toggleSelection(MediaItem item) {
        Integer id = item.getLevel();
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        if (actionModeCallback != null) {
            actionModeCallback.setTitle((selectedIds.size() > 0 ? selectedIds.size() + "" : "" + host.getString(R.string.pmthreads_menu_markcount)));
        }
        notifyDataSetChanged();
    }
}
