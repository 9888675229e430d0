/*
 * Shows a notification banner that slides in from the top of the screen, built from an
 * InAppNotification that carries text, up to three icon buttons with listeners, a background color
 * resource and timing. setData fills the views, starts the slide-in and may schedule a timed
 * slide-out through HideHandler. animateOut slides the banner up and then calls hide, which makes
 * the view GONE and dismisses the notification from NotificationQueue. The static show methods do
 * not touch any view: they post ready-made success or error notifications on the default EventBus.
 * The notification field is shared by setData, hide and onDetachedFromWindow.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import de.greenrobot.event.EventBus;
import app.billing.NotificationQueue;

public class InAppNotificationView extends RelativeLayout {
	private TextView		titleView;
	private ImageView		positiveIcon;
	private ImageView		negativeIcon;
	private ImageView		neutralIcon;
	/**
	 * Set by setData and cleared on detach; hide dismisses it from NotificationQueue only while it
	 * is non-null, so a view that has left its window no longer dismisses its old notification.
	 */
	private InAppNotification notification;
	/**
	 * The Handler is bound to the looper of the thread that builds the view. Message 1 is the
	 * auto-hide timer; setData cancels an earlier one and posts it, and hide() and animateOut()
	 * cancel it.
	 */
	private HideHandler		hideHandler	= new HideHandler();
	/**
	 * Every message it receives starts the slide-up, whatever its what value; this class only ever
	 * sends message 1.
	 */
	private class HideHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			animateOut();

		}
	}

	public InAppNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The generic notification color is only the starting background; setData replaces it with
		// the notification's own color.
		init(context, R.color.notification);
	}

	private void animateOut() {
		// Cancelling first stops a pending timer from starting a second slide-up after a tap has
		// already started one.
		hideHandler.removeMessages(1);
		Animation a = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_up_top);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view goes GONE and is dismissed from the queue once the slide-up ends.
				hide();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		startAnimation(a);
	}

	private void init(Context context, int backgroundColor) {
		setBackgroundColor(getResources().getColor(backgroundColor));
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
		LayoutInflater vi = LayoutInflater.from(context);
		// Inflating with this as the root adds the layout's children to this view and returns
		// this, so the lookups below search the banner itself.
		View view = vi.inflate(R.layout.view_inappnotification, this);
		titleView = (TextView) view.findViewById(R.id.no_text);
		positiveIcon = (ImageView) view.findViewById(R.id.no_positive);
		negativeIcon = (ImageView) view.findViewById(R.id.no_negative);
		neutralIcon = (ImageView) view.findViewById(R.id.no_neutral);
	}

	/**
	 * Hides at once, without animation: button taps that have a listener come here directly, all
	 * other paths reach it through animateOut.
	 */
	private void hide() {
		hideHandler.removeMessages(1);
		this.setVisibility(View.GONE);
		if(this.notification != null) {
			NotificationQueue.getInstance().dismiss(this.notification);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		notification = null;
	}

	/**
	 * May be called while a banner is already showing, because the pending timer is cancelled and
	 * every text, icon, listener and color is set again. A null argument only hides the view: it
	 * neither cancels a pending timer nor dismisses the stored notification.
	 */
	public void setData(final InAppNotification notification) {
		if (notification == null) {
			setVisibility(View.GONE);
			return;
		}
		this.notification = notification;
		hideHandler.removeMessages(1);
		// A nonzero textRes wins over text, and its resolved string is written back into text so
		// the word count below has something to split.
		if (notification.textRes != 0) {
			titleView.setText(notification.textRes);
			notification.text = getContext().getString(notification.textRes);
		} else
			titleView.setText(notification.text);

		// An icon resource of 0 means "no button": the image and the click listener are cleared.
		if (notification.positiveIconRes != 0) {
			positiveIcon.setImageResource(notification.positiveIconRes);
			// hide runs before the listener, so the banner is already gone and dismissed when the
			// caller's code reacts; without a listener the tap only slides the banner out.
			if (notification.positiveListener != null)
				positiveIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hide();
						notification.positiveListener.onClick(v);

					}
				});
			else
				positiveIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						animateOut();
					}
				});
		} else {
			positiveIcon.setImageDrawable(null);
			positiveIcon.setOnClickListener(null);
		}
		if (notification.neutralIconRes != 0) {
			neutralIcon.setImageResource(notification.neutralIconRes);
			if (notification.neutralListener != null)
				neutralIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hide();
						notification.neutralListener.onClick(v);

					}
				});
			else
				neutralIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						animateOut();
					}
				});
		} else {
			neutralIcon.setImageBitmap(null);
			neutralIcon.setOnClickListener(null);
		}
		if (notification.negativeIconRes != 0) {
			negativeIcon.setImageResource(notification.negativeIconRes);
			if (notification.negativeListener != null)
				negativeIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hide();
						notification.negativeListener.onClick(v);

					}
				});
			else
				negativeIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						animateOut();
					}
				});
		} else {
			negativeIcon.setImageBitmap(null);
			negativeIcon.setOnClickListener(null);
		}

		setBackgroundColor(getResources().getColor(notification.backgroundColor));
		// An empty listener makes the banner clickable, so taps on it are consumed instead of
		// reaching the views beneath it.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		Animation a = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_down_top);

		// The timer is scheduled only when autoHide is false. The factory methods set it to false,
		// while a plain new InAppNotification keeps the default true and stays until a button or
		// setData(null) hides it.
		if(!notification.autoHide) {
			long duration;
			if (notification.duration > 0) {
				duration = notification.duration;
			}
			else {
				// With no explicit duration, the time is the slide-in time plus 400 ms per
				// space-separated word. For example, a 300 ms animation and "Profile saved" give
				// 300 + 2 × 400 = 1100 ms.
				duration = a.getDuration();
				String[] words = notification.text.split(" ");
				if(words != null && words.length > 0) {
					duration += words.length * 400L;
				}
				else {
					// split drops trailing empty strings, so a text made only of spaces yields no
					// words and falls back to a flat 1000 ms.
					duration += 1000;
				}
			}
			hideHandler.sendEmptyMessageDelayed(1, duration);
		}
		// The view starts sliding in and becomes visible here, so the timer posted above counts
		// from this point.
		startAnimation(a);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Builder-style value whose setters return this for chaining; setData reads its private fields
	 * directly because the class is nested in the view.
	 */
	public static class InAppNotification {
		private String					text;
		private int							textRes;
		private android.view.View.OnClickListener	positiveListener;
		private int							positiveIconRes;
		private int							negativeIconRes;
		private int							neutralIconRes;
		private android.view.View.OnClickListener	neutralListener;
		private android.view.View.OnClickListener	negativeListener;
		/**
		 * A color resource id that setData resolves with getColor, not a color value.
		 */
		private int							backgroundColor;
		/**
		 * In milliseconds; zero or less lets setData derive the time from the word count.
		 */
		private long duration;
		private boolean autoHide = true;


		/**
		 * The show methods post the notification on the EventBus instead of showing it
		 * directly.
		 */
		public static void showSuccess(int text) {
			EventBus.getDefault().post(createSuccess(text));
		}

		public static void showSuccessText(String text) {
		    EventBus.getDefault().post(createSuccessText(text));
		}

		/**
		 * Error and success notifications differ only in background color. Each has one neutral
		 * confirm icon with no listener, so tapping it just slides the banner out, and
		 * setAutoHide(false) gives them the timed dismissal.
		 */
		@SuppressLint("ResourceAsColor")
		public static InAppNotification createError(int textResource) {
		    return new InAppNotification().setTextRes(textResource).setBackgroundColor(R.color.notification_red).setNeutralButton(R.drawable.navigation_yes, null).setAutoHide(false);
		}

		@SuppressLint("ResourceAsColor")
		public static InAppNotification createErrorText(String text) {
		    return new InAppNotification().setText(text).setBackgroundColor(R.color.notification_red).setNeutralButton(R.drawable.navigation_yes, null).setAutoHide(false);
		}

		@SuppressLint("ResourceAsColor")
		public static InAppNotification createSuccess(int text) {
		    return new InAppNotification().setTextRes(text).setBackgroundColor(R.color.notification_green).setNeutralButton(R.drawable.navigation_yes, null).setAutoHide(false);
		}

		@SuppressLint("ResourceAsColor")
		public static InAppNotification createSuccessText(String text) {
		    return new InAppNotification().setText(text).setBackgroundColor(R.color.notification_green).setNeutralButton(R.drawable.navigation_yes, null).setAutoHide(false);
		}

		public static void showError(int textResource) {
		    EventBus.getDefault().post(createError(textResource));
		}

		public static void showErrorText(String text) {
		    EventBus.getDefault().post(createErrorText(text));
		}

		public InAppNotification setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}
		
		public InAppNotification setAutoHide(boolean autoHide) {
			this.autoHide = autoHide;
			return this;
		}

		public InAppNotification setText(String text) {
			this.text = text;
			return this;
		}

		public InAppNotification setTextRes(int textRes) {
			this.textRes = textRes;
			return this;
		}

		/**
		 * An icon resource of 0 leaves that button empty in setData; a null listener makes its tap
		 * only slide the banner out.
		 */
		public InAppNotification setNegativeButton(int negativeBtnRes, android.view.View.OnClickListener listener) {
			this.negativeIconRes = negativeBtnRes;
			this.negativeListener = listener;
			return this;
		}

		public InAppNotification setNeutralButton(int neutralBtnRes, android.view.View.OnClickListener listener) {
			this.neutralIconRes = neutralBtnRes;
			this.neutralListener = listener;
			return this;
		}

		public InAppNotification setPositiveButton(int positiveBtnRes, android.view.View.OnClickListener listener) {
			this.positiveIconRes = positiveBtnRes;
			this.positiveListener = listener;
			return this;
		}

		public InAppNotification setDuration(long duration) {
			this.duration = duration;
			return this;
		}
	}


}
