/*
 * Shows media items as square GalleryFolderView cells with a video overlay and thumbnail, falling
 * back to a single text row when the list is null or empty. Thumbnail loading can be switched off
 * through imageLoadingEnabled, and an optional SelectionChecker sets each cell's selected state
 * when it is bound. A null list passed to setItems releases the loader and its cache, and a later
 * non-null list builds a new loader.
 */
package app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ThumbnailLoader;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.GalleryFolderView;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ContentObject> items;
	private ThumbnailLoader imageLoader;
	private int imageSize;
	/**
	 * Read on every getView call; while false, cells are blanked instead of loading a thumbnail.
	 */
	public boolean imageLoadingEnabled = true;
	private SelectionChecker selectionChecker;

	public GalleryAdapter(Context context, int imageSize){
		this.context = context;
		this.imageSize = imageSize;
		this.imageLoader = new ThumbnailLoader();
	}
	
	public ContentObject getItem(int position) {
    	// Returns null for the placeholder row and for positions past the end of the list.
    	if(items != null && position < items.size())
    		return items.get(position);
    	
    	return null;
	}

	public void setItems(ArrayList<ContentObject> items) {
		this.items = items;
		if(items == null){
			if(imageLoader != null){
				imageLoader.clearCache();
				imageLoader = null;
			}
		}else{
			if(imageLoader == null)
				imageLoader = new ThumbnailLoader();
		}
		notifyDataSetChanged();
	}

	public void setSelectionChecker(SelectionChecker checker){
		selectionChecker = checker;
	}
	
	public int getCount() {
		int length = items != null ? items.size() : 0;
		// Reports one row when empty so the placeholder text can be shown.
		if(length == 0) length = 1;
		return length;
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	public View getView(final int pos, View v, ViewGroup vg) {
		if(items == null || items.size() == 0){
			TextView text = new TextView(context);
			text.setText(R.string.choosegallerycontent_empty);
			text.setTextColor(context.getResources().getColor(R.color.text_white));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_medium));
			text.setPadding(
				context.getResources().getDimensionPixelSize(R.dimen.element_margin), 
				context.getResources().getDimensionPixelSize(R.dimen.element_margin), 
				context.getResources().getDimensionPixelSize(R.dimen.element_margin), 
				context.getResources().getDimensionPixelSize(R.dimen.element_margin)
			);
			
			return text;
		}
		
		final ContentObject item = items.get(pos);
		GalleryFolderView view;
		
		if(v instanceof GalleryFolderView){
			view = (GalleryFolderView)v;
		}else{
			view = new GalleryFolderView(context, true);
			view.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
		}

		ImageView iv = view.getImage();
		view.setVideoOverlayVisible(item.isVideo());
		// Clearing the bitmap when not loading keeps a recycled cell from showing the previous
		// item's thumbnail.
		if(imageLoadingEnabled && imageLoader != null)
			imageLoader.loadInto(item, iv, imageSize, false);
		else
			iv.setImageBitmap(null);
		
		// Without a checker, the selection state a recycled view already has is left unchanged.
		if(selectionChecker != null){
			if(selectionChecker.isSelected(item))
				view.setSelected(true, true);
			else
				view.setSelected(true, false);
		}

		return view;
	}
	
	/**
	 * Implemented by the caller to decide which items appear selected; queried once for each bound
	 * cell.
	 */
	public static interface SelectionChecker{
		public boolean isSelected(ContentObject item);
	}
}
