/*
 * Supplies grid cells for a list of album entries, each drawn as a square GalleryFolderView
 * showing its count, name and cover thumbnail. When the list is null or empty the adapter still
 * reports one row and returns a plain text cell instead, whose wording depends on whether setItems
 * has ever been called. setItems also manages the thumbnail loader: passing null clears its cache
 * and drops it, and the next non-null list creates a fresh one.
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

import app.model.GalleryItem;
import app.util.ThumbnailLoader;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.GalleryFolderView;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GalleryItem> items;
	private ThumbnailLoader imageLoader;
	private int imageSize;
	/**
	 * Stays false until the first setItems call, so until then the placeholder reads as loading
	 * rather than empty.
	 */
	private boolean loaded = false;

	public AlbumAdapter(Context context, int imageSize){
		this.context = context;
		this.imageSize = imageSize;
		this.imageLoader = new ThumbnailLoader();
	}
	
	public GalleryItem getItem(int position) {
    	// Returns null for the placeholder row and for any position past the end of the list.
    	if(items != null && position < items.size())
    		return items.get(position);
    	
    	return null;
	}

	public void setItems(ArrayList<GalleryItem> items) {
		this.loaded = true;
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

	public int getCount() {
		int length = items != null ? items.size() : 0;
		// Reports one row when empty so that getView can return the placeholder text.
		if(length == 0) length = 1;
		return length;
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	public View getView(final int pos, View v, ViewGroup vg) {
		if(items == null || items.size() == 0){
			TextView text = new TextView(context);
			if(loaded)
				text.setText(R.string.choosegallerycontent_empty);
			else
				text.setText(R.string.album_loading);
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
		
		GalleryItem item = items.get(pos);
		GalleryFolderView view;
		
		// Only a recycled GalleryFolderView is rebound; a recycled placeholder TextView fails this
		// check and a new cell is built.
		if(v instanceof GalleryFolderView){
			view = (GalleryFolderView)v;
		}else{
			view = new GalleryFolderView(context, false);
			view.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
		}
		
		ImageView iv = view.getImage();
		view.setAlbumInfo(item.count, item.name);
		view.setVideoOverlayVisible(item.cover.isVideo());
		// The loader is null after setItems(null), and in that case the cover is simply not
		// loaded.
		if(imageLoader != null)
			imageLoader.loadInto(item.cover, iv, imageSize, false);
		
		return view;
	}
}
