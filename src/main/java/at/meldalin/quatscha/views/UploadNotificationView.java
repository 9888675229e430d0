/*
 * Shows an upload in progress: a thumbnail of the content, a bar scaled horizontally to the
 * percentage, and a cancel button that cancels all uploads of the running UploadService.
 * bindContent loads the thumbnail only when the content changes, and detaching clears that memory.
 * setPercent animates the bar from its last fraction to the new one.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.billing.Logger;
import app.util.ThumbnailLoader;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;

public class UploadNotificationView extends RelativeLayout {
	private ImageView contentImage;
	private ContentObject content;

	private float percent;
	private View percentView;

	public UploadNotificationView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}

	private void initView(Context context) {
		setBackgroundColor(getResources().getColor(R.color.white_transparent));
		setPadding(0, 0, 0,
				getResources().getDimensionPixelSize(R.dimen.element_margin_half));

		View inflatedView = LayoutInflater.from(context).inflate(
				R.layout.view_uploadnotification, this);

		contentImage = (ImageView) inflatedView.findViewById(R.id.un_img);
		percentView = inflatedView.findViewById(R.id.un_percent);

		inflatedView.findViewById(R.id.un_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static instance may be null when no service is running; then the tap does
				// nothing.
				UploadService service = UploadService.instance;
				if (service != null) {
					service.cancelAll();
				}
			}
		});
	}

	public void bindContent(ContentObject target, ThumbnailLoader loader) {
		// Skips reloading for an equal target, so repeated binds during progress updates do not
		// fetch the thumbnail again.
		if (content == null || !content.equals(target)) {
			Logger.logInfo("fetch image ");
			loader.loadInto(
					target,
					contentImage,
					getResources().getDimensionPixelSize(
							R.dimen.uploadview_img), false);
			content = target;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Forgetting the content makes the next bind after reattaching load the thumbnail again.
		content = null;
	}

	public void setPercent(int percent) {
		// Converts 0..100 to a 0..1 scale factor; for example, 45 becomes 0.45.
		float percentage = (float) percent / (float) 100;

		if (this.percent == 0 && percentage > 10f) {
			this.percent = percent;
		}
		// On a drop, such as a new upload starting at a lower value, the animation starts at the
		// new value instead of shrinking the bar.
		if (this.percent > percentage) {
			this.percent = percentage;
		}

		// Scales only X, from the previous fraction to the new one, over 500 ms, for example 0.4
		// to 0.7; fillAfter keeps the bar at the final width.
		ScaleAnimation animation = new ScaleAnimation(this.percent,
				percentage, 1f, 1f);
		animation.setDuration(500);
		animation.setFillAfter(true);
		percentView.startAnimation(animation);

		this.percent = percentage;
	}
}
