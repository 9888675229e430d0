/*
 * Lays MediaItems out as rows of LinearLayouts, where a premium item takes 16 units (a 4:3
 * landscape tile) and any other item takes 9 (a 3:4 portrait tile). populate packs items greedily
 * into rows of up to album_contentrow_count units, has computeItemSizes store pixel sizes in
 * sizeMap under getLevel, then builds a preview view for each item at those sizes. init must run
 * first to set the orientation, totalWidth and handler. Clicks, enabled by enableClicks, open the
 * whole list at the tapped item.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import app.model.ItemList;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;

public class UGCContentListView extends LinearLayout {

	private ItemList contentList;
	private Context context;
	// item key -> {width, height}
	private SparseArray<int[]> sizeMap = new SparseArray<>();
	private int totalWidth;
	private boolean clickable = false;
	private String sourceKey;
	private boolean restricted = false;
	private Handler handler;

	public UGCContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Each item gets weight / usedUp of totalWidth. Example: totalWidth 1000 and usedUp 34 (16 + 9
	 * + 9) give 470, 264 and 264, which sum to 998, so with scale the last item becomes 266.
	 * Heights are 3/4 of the width for premium items and 4/3 otherwise.
	 */
	private void computeItemSizes(ArrayList<MediaItem> list, float usedUp, boolean scale) {
		int usedWidth = 0;
		for (int k = 0; k < list.size(); k++) {
			MediaItem item = list.get(k);
			float weight = (100f / usedUp * (float) (item.premium ? 16 : 9));
			int width = (int) (totalWidth / 100f * weight);
			usedWidth += width;
			if (scale && k == list.size() - 1 && list.size() > 1)
				width += (totalWidth - usedWidth);
			int height = (int) (item.premium ? (float) width / (float) 4 * (float) 3 : (float) width / (float) 3 * (float) 4);
			// Keyed by getLevel, so two items with the same key share one size entry.
			sizeMap.put(item.getLevel(), new int[] { width, height });
		}
	}

	public void enableClicks(String sourceKey) {
		this.sourceKey = sourceKey;
		clickable = true;
	}

	public void populate(ArrayList<MediaItem> _items, int maxRows, boolean showCounts, boolean fullRes) {
		contentList = new ItemList(_items);
		this.removeAllViews();
		sizeMap.clear();
		int rows = 0;

		int totalSquares = getResources().getInteger(R.integer.album_contentrow_count);

		ArrayList<ArrayList<MediaItem>> itemRows = new ArrayList<>();

		int k = 0;
		int used = 0;
		int weight = 0;
		int height = 0;

		// build up on item queue
		ArrayList<MediaItem> itemQueue = new ArrayList<>(5);
		for (MediaItem item : _items) {

			weight = item.premium ? 16 : 9;

			// Greedy packing: the first item that doesn't fit closes the current row and opens the
			// next one.
			if (used + weight <= totalSquares) {
				itemQueue.add(item);
				used += weight;
			} else {
				itemRows.add(itemQueue);
				computeItemSizes(itemQueue, used, true);
				itemQueue = new ArrayList<>(5);
				used = 0;
				rows++;
				// At maxRows the overflowing item and everything after it are dropped, and the
				// emptied queue skips the trailing-row step.
				if (rows >= maxRows)
					break;
				else {
					itemQueue.add(item);
					used += weight;
				}
			}

		}

		if (itemQueue.size() != 0) {
			itemRows.add(itemQueue);
			// Pads the used count of the last, partial row with virtual 16- or 9-unit slots so its
			// items keep full-row proportions instead of stretching. Example: total 34 and used 9
			// leave 25 units, then 16 is added, then 9, giving 34.
			while (true) {
				if (used + 9 <= totalSquares) {
					int rem = totalSquares - used;
					if (rem >= 16) {
						// add 4:3 teaser
						used += 16;
					} else if (rem >= 9) {
						// add square
						used += 9;
					} else
						break;
				} else
					break;
			}
			// The last row is not scaled, so any unfilled space stays empty.
			computeItemSizes(itemQueue, used, false);
		}

		for (ArrayList<MediaItem> list : itemRows) {
			LinearLayout container = new LinearLayout(getContext());
			height = 0;
			for (k = 0; k < list.size(); k++) {
				MediaItem item = list.get(k);
				int width = sizeMap.get(item.getLevel())[0];
				// The whole row takes the first item's height, so mixed rows do not keep each
				// item's own ratio.
				if (k == 0)
					height = sizeMap.get(item.getLevel())[1];

				UgcContentPreviewView mediaView = new UgcContentPreviewView(getContext(), handler);
				QuatschaImageView image = mediaView.getImage();
				image.setInitialHeight(height);
				image.setInitialWidth(width);
				image.setOverlay(item);
				image.setRotateCount(item.count);
				image.setAgeRating(item.total);
				// A restricted list loads through the five-argument overload and ignores fullRes.
				if (restricted)
					image.loadImage(item.getLevel(), item.getType(), item.getMediaId(), false, 4);
				else
					image.loadImage(item.getLevel(), item.getType(), item.getMediaId(), fullRes);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				// Gives 1 dp gaps between neighbors and no outer margin at the row ends; a
				// single-item row takes the first branch.
				if (k == 0) {
					params.leftMargin = 0;
					params.rightMargin = UiHelper.dpToPx(1);
					params.topMargin = UiHelper.dpToPx(1);
					params.bottomMargin = UiHelper.dpToPx(1);
				} else if (k == list.size() - 1) {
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
				mediaView.setLayoutParams(params);
				if (showCounts)
					mediaView.setCounts(item.getLikeCount(), item.getCode());
				else
					mediaView.setCounts(0, 0);
				// The tag carries the item so the shared listener can find it.
				if (clickable) {
					mediaView.setTag(item);
					mediaView.setOnClickListener(itemClickListener);
				}
				container.addView(mediaView);
			}
			this.addView(container);
		}

	}

	public void clearAll() {
		removeAllViews();
		contentList = null;
		sizeMap.clear();
		handler = null;
	}

	public void restrictAll() {
		// Nothing in this class resets the flag.
		restricted = true;
	}

	public void init(Handler handler, int totalWidth) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.totalWidth = totalWidth;
		this.handler = handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the item by reference among copyItems; if no element is the same object,
			// position stays 0.
			if (v.getTag() != null && v.getTag() instanceof MediaItem) {
				MediaItem item = (MediaItem) v.getTag();
				int k = 0;
				int position = 0;
				for (MediaItem picture : contentList.copyItems()) {
					if (picture == item) {
						position = k;
						break;
					}
					k++;
				}
				UiHelper.openUgcContentList(context, contentList, sourceKey, position);
			}
		}
	};

}
