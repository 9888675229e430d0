/*
 * Fills a grid with one square icon per entry of EmoticonData.smallButtonImages, reusing recycled
 * ImageViews and only swapping their image resource.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.billing.EmoticonData;
import app.util.UiHelper;

public class IconGridAdapter extends BaseAdapter {

	private Context context;
	private int iconSize;
	
	public IconGridAdapter(Context context) {
		super();
		this.context = context;
		// Icon edge length in pixels, converted once from 60 dp so that every cell gets the same
		// square size.
		this.iconSize = UiHelper.dpToPx(60);
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getCount() {
		// The row count equals the table length, so each position passed to getView indexes a
		// valid entry.
		return EmoticonData.smallButtonImages.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Lets the icon mirror the pressed or selected state of its grid cell.
			imageView.setDuplicateParentStateEnabled(true);
			imageView.setBackgroundResource(android.R.color.transparent);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(EmoticonData.smallButtonImages[position]);
		return imageView;
	}

}
