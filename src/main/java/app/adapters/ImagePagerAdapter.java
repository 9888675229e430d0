/*
 * Supplies ViewPager pages of QuatschaImageView, either one page per media item of an ItemList or
 * a single page showing a profile's picture. setSource and setProfile each clear the other, so at
 * most one is active, and both trigger a full rebuild of the pages. With capping enabled, the page
 * count is limited to AppConfig.maxLength. Pages are created in instantiateItem and torn down in
 * destroyItem, which detaches their handler, image and listener.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.billing.AppConfig;
import app.util.UiHelper;
import app.model.ItemList;

public class ImagePagerAdapter extends PagerAdapter {

	private ItemList source;
	private Profile profile;
	private Context context;
	private Handler handler;
	private int initialHeight;
	private int initialWidth;
	private View.OnClickListener clickListener;
	/**
	 * Applied to each page when it is created, so setFitType affects only pages built afterwards.
	 */
	private int fitType = 1;
	private boolean capped = false;
	
	public ImagePagerAdapter(Context context, Handler handler, int initialHeight, int initialWidth) {
		super();
		this.context = context;
		this.handler = handler;
		this.initialHeight = initialHeight;
		this.initialWidth = initialWidth;
	
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager recreate all pages after
		// notifyDataSetChanged, which is how a new source or profile takes effect.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		if (object instanceof QuatschaImageView) {
			QuatschaImageView view = (QuatschaImageView) object;
			view.setThreadHandler(null);
			view.setImageDrawable(null);
			view.releaseListener();
		}
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if (source != null) {
			// Example: with capping on, 30 items and a maxLength of 20, the pager shows 20 pages;
			// with capping off it shows all 30. Without a source, a profile gives one page and
			// nothing at all gives zero.
			if (capped && source.getItemCount() > AppConfig.maxLength) {
				cnt = AppConfig.maxLength;
			} else {
				cnt = source.getItemCount();
			}
			return cnt;
		}
		if (profile != null) return 1;
		else return cnt;
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		QuatschaImageView imageView = new QuatschaImageView(context, handler);
		imageView.setInitialHeight(initialHeight);
		imageView.setInitialWidth(initialWidth);
		imageView.setImageFitType(fitType);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (source != null) {
			MediaItem item = source.getItem(position);
			imageView.setOverlay(item);
			imageView.setRotateCount(item.count);
			imageView.setAgeRating(item.total);
			// items past the cap are loaded into the background cache only
			if (capped && position >= AppConfig.maxLength) {
				// Picture messages are looked up by item name, and every other media type by item
				// level.
				imageView.loadImage(
						source.getItemMediaType(position) == MultimediaContentType.PicMsg ? source.getItemName(position) : source.getItemLevel(position), 
						source.getItemMediaType(position),
						item.getMediaId(), false, 4);
			} else {
				imageView.load(
						source.getItemMediaType(position) == MultimediaContentType.PicMsg ? source.getItemName(position) : source.getItemLevel(position), 
						source.getItemMediaType(position),
						item.getMediaId());
			}
			if (clickListener != null) imageView.setOnClickListener(clickListener);
		} else {
			if (profile != null) {
				UiHelper.setProfileImage(profile, imageView, 3);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.grey_defaultprofile));
			}
		}
		// Adds the page at index 0 and returns the view itself, which isViewFromObject then
		// matches by identity.
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == (View) object;
	}
	
	/**
	 * One-way switch; getCount reads it on each call, so it takes effect at the next refresh.
	 */
	public void enableCapping() {
		capped = true;
	}	

	public ItemList getSource() {
		return source;
	}
	public void setSource(ItemList source) {
		this.source = source;
		profile = null;
		notifyDataSetChanged();
	}
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}
	public void setFitType(int fitType) {
		this.fitType = fitType;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
		source = null;
		notifyDataSetChanged();
	}

}
