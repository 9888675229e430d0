/*
 * Shows upload candidates as a grid with a fixed header cell first that displays how many items
 * there are. Position 0 is always the header and item n sits at position n+1, a layout that
 * getCount, getItem and getView all follow. setItems replaces the list, updates the header count,
 * and creates or drops the thumbnail loader. The predicate from setFilter decides which cells
 * appear selected and, when called with null, whether the header is highlighted.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ThumbnailLoader;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.UploadDetailImageView;

import java.util.ArrayList;

public class UploadDetailAdapter extends BaseAdapter {

	private Context context;
	private int thumbSize;
	/**
	 * Called with null to decide the header's highlight and with each item to decide its selected
	 * state.
	 */
	private ItemPredicate filter;
	private ThumbnailLoader thumbLoader = new ThumbnailLoader();
	private ArrayList<ContentObject> items;
	/**
	 * Built once in the constructor and returned for every position 0, never recycled.
	 */
	private View headerView;

	public interface ItemPredicate{
		boolean matches(ContentObject object);
	}


	@SuppressLint("InflateParams")
	public UploadDetailAdapter(Context context, int thumbSize){
		this.context=context;
		this.thumbSize=thumbSize;

		// header view showing the item count
		headerView = LayoutInflater.from(context).inflate(R.layout.view_uploaddetailall, null);
		headerView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, UiHelper.dpToPx(16)+thumbSize));
	}

	@SuppressLint("SetTextI18n")
	public void setItems(ArrayList<ContentObject> items){
		this.items=items;
		// A null list clears the thumbnail cache and drops the loader, so getView shows no
		// thumbnails until items are set again.
		if(items==null){
			if(thumbLoader!=null){
				thumbLoader.clearCache();
			}
			thumbLoader=null;
		}else{
			if(thumbLoader==null){
				thumbLoader=new ThumbnailLoader();
			}
			TextView count = headerView.findViewById(R.id.uploaddetailall_count);
			count.setText(""+items.size());
			
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Both branches give the item count plus one for the header, including when there are no
		// items.
		int count = items != null ? items.size() : 0;
        if(count==0){
            return 1;
        }else{
            return count+1;
        }
	}

	@Override
	public ContentObject getItem(int position) {
		// Maps positions 1..size to items 0..size-1; the header and out-of-range positions give
		// null.
		return items!=null && position>0 && position<=items.size() ? items.get(position-1) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position==0){
			// Without a filter the header keeps whatever background it already had.
			if(filter!=null){
				if(filter.matches(null)){
					headerView.setBackgroundColor(context.getResources().getColor(R.color.notification));
				}else{
					headerView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey));
				}
			}
			return headerView;
		}

		UploadDetailImageView imageView;
		ImageView image;
		// Uses position-1 because the header occupies position 0.
		ContentObject obj = items.get(position-1);

		// Only an UploadDetailImageView is reused, so a header passed back as convertView is never
		// rebound as an item.
		if(convertView instanceof UploadDetailImageView){
			imageView = (UploadDetailImageView) convertView;
		}else{
			imageView = new UploadDetailImageView(context);
			
			imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, UiHelper.dpToPx(16)+thumbSize));
			
		}
		image = imageView.getImage();
		imageView.setVideoOverlayVisible(obj.isVideo());

		if(thumbLoader!=null){
			// Sets the placeholder first so a recycled cell does not show the previous item's
			// thumbnail while loading.
			image.setImageResource(R.drawable.nd_ic_menu_media);
			thumbLoader.loadInto(obj, image, thumbSize, false);
		}
		if(filter!=null){
			if(filter.matches(obj)){
				imageView.setSelected(true);
			}else{
				imageView.setSelected(false);
			}
		}

		return imageView;
	}

	/**
	 * Does not redraw; the filter takes effect at the next getView, for example after setItems.
	 */
	public void setFilter(ItemPredicate filter){
		this.filter=filter;
	}
}
