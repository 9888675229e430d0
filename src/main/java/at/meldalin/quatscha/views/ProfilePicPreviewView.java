/*
 * Holds a single profile picture preview on a white background. The constructor gives the inner
 * image view the thread handler, a fit type and center-crop scaling, and getImage hands that view
 * to callers.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.meldalin.quatscha.erotiknd.R;

public class ProfilePicPreviewView extends RelativeLayout {
	private QuatschaImageView image;

	public ProfilePicPreviewView(Context context, Handler threadHandler) {
		super(context);
		View ll = LayoutInflater.from(context).inflate(R.layout.view_profilepicpreview, this);
		setBackgroundColor(getResources().getColor(R.color.white));
		image = (QuatschaImageView)ll.findViewById(R.id.profilepic_img);
		image.setThreadHandler(threadHandler);
    image.setImageFitType(1);
    image.setOScaleType(ImageView.ScaleType.CENTER_CROP);

	}

	public QuatschaImageView getImage() {
		return image;
	}

}
