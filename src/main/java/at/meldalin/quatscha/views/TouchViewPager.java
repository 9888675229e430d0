/*
 * A ViewPager that reports plain taps to its own click listener and two-finger horizontal swipes
 * to an OnSwipeListener. onTouchEvent resets the drag state and lastX on each ACTION_DOWN and
 * marks a drag after 50 px of movement or whenever two pointers are down. Only two-pointer events
 * reach the gesture detector, whose onScroll measures from lastX. Every event is still passed on
 * to the ViewPager for normal paging.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import app.util.UiHelper;

public class TouchViewPager extends ViewPager {

	private float lastX;
	/**
	 * Stays at 200 px until setSwipeListener replaces it with a quarter of the display width.
	 */
	private float swipeThreshold = 200;
	private GestureDetector gestureDetector;
	private OnSwipeListener swipeListener;
	private boolean dragged;
	private View.OnClickListener clickListener;

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Measures from lastX rather than the scroll's start event and moves lastX after
				// each trigger, so one long swipe can fire repeatedly. Example: with a threshold
				// of 200, moving 450 px left fires onSwipeNext twice.
				float x = lastX;
				float currentX = e2.getX();
				float deltaX = x - currentX;

				if (deltaX > swipeThreshold && swipeListener != null) {
					swipeListener.onSwipeNext();
					lastX = e2.getX();
				}
				if (deltaX < -swipeThreshold && swipeListener != null) {
					swipeListener.onSwipePrevious();
					lastX = e2.getX();
				}
				// Returning false leaves the scroll unconsumed, so the ViewPager's own handling is
				// not affected.
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {
			}

			@Override
			public void onLongPress(MotionEvent arg0) {
			}

			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}

	};

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGesture(context);
	}

	private void initGesture(Context context) {
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	public void setSwipeListener(OnSwipeListener listener, Activity activity) {
		this.swipeListener = listener;
		swipeThreshold = UiHelper.getDisplayWidth(activity) / 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		// getAction is compared unmasked, so a second finger's pointer-down does not reset lastX.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			lastX = e.getX();
			dragged = false;
		}
		// Fires on lift only when no drag was seen, and before the ViewPager handles the event.
		if (e.getAction() == MotionEvent.ACTION_UP && clickListener != null && !dragged)
		{
			clickListener.onClick(this);
		}
		
		if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			float newX = e.getX();
			
			if (Math.abs(lastX - newX) > 50)
			{
				dragged = true;
			}
		}
		

		// Any event with exactly two pointers counts as a drag, so a two-finger gesture does not
		// end in a click.
		if (e.getPointerCount() == 2) {
			dragged = true;
			gestureDetector.onTouchEvent(e);
		}

		return super.onTouchEvent(e);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Keeps the listener here instead of passing it to View, so only the ACTION_UP check above
		// triggers it.
		this.clickListener = listener;
	}

	
	
	public interface OnSwipeListener {
		public void onSwipePrevious();

		public void onSwipeNext();
	}

}
