/*
 * Base class for a swipeable status control: touches go through a GestureDetector to abstract
 * fling, tap and move hooks that subclasses implement. init must run before any touch, because it
 * creates the detector that the touch listener uses. refreshStatus maps the current user's status
 * mask to a Status, choosing between three or two positions by the session's server mode, and
 * passes it to setStatus.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.billing.SessionManager;
import at.meldalin.quatscha.entities.Profile;

public abstract class SwipeStatusView extends View {

	public enum Status {
		LEFT, RIGHT, MIDDLE, NOSTATUS
	};
	protected int position;

	int middleX;
	int rightLimit;
	int leftLimit;
	int width;
	private GestureDetector gestureDetector;
	private final GestureListener gestureListener = new GestureListener();
	Paint paint = new Paint();

	public abstract int getStatusColor();

	public abstract int getStatusText();

	protected abstract boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	protected abstract boolean handleTap(MotionEvent e);
	
	/**
	 * Returning true on down keeps the gesture alive, so scroll and fling events follow;
	 * overriding it to return false would stop them.
	 */
	protected boolean handleDown(MotionEvent e) {
		return true;
	}

	public abstract void moveBy(int diffX);
	
	public abstract int getUserMode();

	Path path = new Path();

	protected Status status;

	public SwipeStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setupTouch() {
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = gestureDetector.onTouchEvent(event);
				// An up that the detector did not consume, such as the end of a slow drag, still
				// counts as a tap so subclasses can settle the position.
				if (!result && event.getAction() == MotionEvent.ACTION_UP) {
					result = handleTap(event);
				}
				// A cancelled gesture also goes to handleTap, so the view is not left between
				// positions.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					result = handleTap(event);
				}
				return result;
			}
		});
	}

	void init(Context context) {
		gestureDetector = new GestureDetector(context, gestureListener);
		setupTouch();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			return handleDown(event);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return handleFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return scrollByDistance(distanceX);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return handleTap(e);
		}
	}

	public void refreshStatus() {
		Profile me = SessionManager.getInstance().getUser();
		
		// With no user nothing changes. A server mode other than 1, 2 or 3 keeps the current
		// status, which is still passed to setStatus.
		if(me != null) {
			switch (SessionManager.getInstance().getServerMode()) {
				// three positions
				case 1:
					if(me.getStatusMask() == 131072) {
						status = Status.LEFT;
					} else if(me.getStatusMask() == 262144) {
						status = Status.MIDDLE;
					} else if(me.getStatusMask() == 393216) {
						status = Status.RIGHT;
					} else {
						status = Status.NOSTATUS;
					}
					
					break;
				// two positions
				case 2:
				case 3:
					if(me.getStatusMask() == 131072) {
						status = Status.LEFT;
					} else if(me.getStatusMask() == 262144) {
						status = Status.RIGHT;
					} else {
						status = Status.NOSTATUS;
					}
					break;
			}
			
			setStatus(status);
		}
	}

	protected boolean scrollByDistance(float diffX) {
		// GestureDetector gives distance as previous minus current position, so it is negated: a
		// finger moving right 10 px gives -10, and moveBy receives +10.
		moveBy((int) -diffX);
		invalidate();
		
		return true;
	}

	public abstract void setStatus(Status status);

	public abstract Status getStatus();
	
	public void setValue(int mask) {
		// Masks 0 and 1 select LEFT, and any other value selects RIGHT.
		if(mask == 0 || mask == 1) {
			setStatus(Status.LEFT);
		} else {
			setStatus(Status.RIGHT);
		}
	}


	@Override
	public String toString() {
		return "[Status: " + status + ", Position: " + position + "]";
	}
}
