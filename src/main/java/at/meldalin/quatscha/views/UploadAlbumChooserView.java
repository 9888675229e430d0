/*
 * A row that shows either the chosen upload album's title and access icon, or an italic "different
 * album" placeholder with the icon hidden. Both methods reset the typeface and the icon's
 * visibility, so they can be called alternately on one view.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ResponseBody;
import at.meldalin.quatscha.erotiknd.R;

public class UploadAlbumChooserView extends RelativeLayout {

	private TextView titleView;
	private ImageView accessIcon;

	public UploadAlbumChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		this.setBackgroundColor(this.getResources().getColor(R.color.white));
		View view = inflater.inflate(R.layout.view_uploadalbumchooser, this);
		titleView = (TextView) view.findViewById(R.id.album_title);
		accessIcon = (ImageView) view.findViewById(R.id.album_accesslevel);
	}

	public void showDifferentAlbum() {
		titleView.setText(R.string.uploaddetail_diffalbum);
		titleView.setTypeface(null, Typeface.ITALIC);
		accessIcon.setVisibility(View.GONE);
	}

	public void setData(ResponseBody album) {
		titleView.setText(album.message);
		titleView.setTypeface(null, Typeface.NORMAL);
		accessIcon.setVisibility(View.VISIBLE);
		int total = album.totalCount;
		// totalCount acts as the access level: 1 is private, 3 is public, and any other value
		// keeps the previous image.
		switch (total) {
		case 1:
			accessIcon.setImageResource(R.drawable.images_privacy_private);
			break;
		case 3:
			accessIcon.setImageResource(R.drawable.images_privacy_public);
			break;
		}
	}

}
