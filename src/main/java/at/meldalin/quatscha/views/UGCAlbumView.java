/*
 * An album row showing a title, a photo/video count, an access icon, an add button and a
 * single-row UGCContentListView preview. The programmatic constructor calls setup; the XML
 * constructor does not, so setup must run before bind or its view fields are null. bind reads a
 * ResponseBody: message is the title, offset and limit are the photo and video counts, totalCount
 * is the access level and items fills the preview. A null album clears the preview.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ResponseBody;
import app.util.UiHelper;
import at.meldalin.quatscha.erotiknd.R;

public class UGCAlbumView extends RelativeLayout {

	private TextView titleView;
	private TextView mediaCountView;
	private ImageView accessIcon;
	private View addButton;
	private UGCContentListView mediaList;

	public UGCAlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UGCAlbumView(Context context, Handler handler, int width, boolean unavailable) {
		super(context);
		setup(context, handler, width, unavailable);
	}

	private void updateCountText(int photos, int videos) {
		// The add button shows only when both counts are 0. Negative counts fall through and leave
		// both the text and the button unchanged.
		if (photos > 0 && videos == 0) {
			addButton.setVisibility(View.GONE);
			mediaCountView.setText(getResources().getQuantityString(R.plurals.pm_piccount, photos, photos));
		} else if (photos == 0 && videos > 0) {
			mediaCountView.setText(getResources().getQuantityString(R.plurals.profile_vidcount, videos, videos));
			addButton.setVisibility(View.GONE);
		} else if (photos > 0 && videos > 0) {
			mediaCountView.setText(getResources().getQuantityString(R.plurals.pm_piccount, photos, photos) + ", " + getResources().getQuantityString(R.plurals.profile_vidcount, videos, videos));
			addButton.setVisibility(View.GONE);
		} else {
			if (photos == 0 && videos == 0) {
				addButton.setVisibility(View.VISIBLE);

			}
		}
	}

	private void setAccessLevel(int level) {
		// Only levels 1 and 3 set an image; any other level keeps the previous one, which matters
		// when the row is rebound.
		switch (level) {
		case 1:
			accessIcon.setImageResource(R.drawable.images_privacy_private);
			break;
		case 3:
			accessIcon.setImageResource(R.drawable.images_privacy_public);
			break;
		}
	}

	public void setup(Context context, Handler handler, int width, boolean unavailable) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_ugcalbum, this);
		titleView = (TextView) view.findViewById(R.id.album_title);
		mediaCountView = (TextView) view.findViewById(R.id.album_mediacount);
		accessIcon = (ImageView) view.findViewById(R.id.album_accesslevel);
		addButton = view.findViewById(R.id.album_add);
		mediaList = (UGCContentListView) view.findViewById(R.id.album_medialist);
		mediaList.init(handler, width);
		View prefix = view.findViewById(R.id.album_titleprefix);
		// An unavailable album shows the title prefix and uses a smaller left margin for the
		// title.
		if (unavailable) {
			prefix.setVisibility(View.VISIBLE);
			LayoutParams params = (LayoutParams) titleView.getLayoutParams();
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.teaser_vertical_margin_small), getResources().getDimensionPixelSize(R.dimen.element_margin), 0, 0);
			titleView.setLayoutParams(params);
		} else {
			prefix.setVisibility(View.GONE);
			LayoutParams params = (LayoutParams) titleView.getLayoutParams();
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), getResources().getDimensionPixelSize(R.dimen.element_margin), 0, 0);
			titleView.setLayoutParams(params);
		}
	}

	public void bind(final ResponseBody album, Handler handler, boolean unavailable) {
		if (album != null) {
			titleView.setText(album.message);
			updateCountText(album.offset, album.limit);
			// The upload listener is attached only when the add button ended up visible; a
			// listener from an earlier bind is not removed.
			if (addButton.getVisibility() == View.VISIBLE)
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UiHelper.openUploadFlow(getContext(), album);
					}
				});
			setAccessLevel(album.totalCount);
			// restrictAll sets a flag that the list never clears, so once restricted the list
			// stays restricted for later binds.
			if (!unavailable && !album.isUnavailable() && !UiHelper.checkFreemiumFeature(16, getContext(), null, false))
				mediaList.restrictAll();
			mediaList.setHandler(handler);
			// One row, no counts and no full resolution: anything past the first row is dropped.
			mediaList.populate(album.items, 1, false, false);
		} else
			mediaList.clearAll();
	}

}
