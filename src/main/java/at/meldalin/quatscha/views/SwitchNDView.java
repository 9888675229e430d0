/*
 * A two-state swipe switch that draws a slanted knob over a neutral track and tints the knob
 * between the left and right colors according to its position. setStatus snaps position to 0
 * (LEFT) or leftLimit / 2 (anything else), moveBy clamps drags into that range, and getStatus
 * reads LEFT or RIGHT back from position once sizes are known. Sizes are computed lazily:
 * leftLimit stays 0 until computeDimensions runs from the post in init or from onDraw, and until
 * then status comes straight from the field. resolveColors must rerun whenever the color resources
 * change, because the interpolation uses its cached channels.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import at.meldalin.quatscha.erotiknd.R;

public class SwitchNDView extends SwipeStatusView {

	private int minOffset;
	private int maxOffset;

	private int leftColor;
	private int rightColor;

	private int leftColorRes;
	private int rightColorRes;
	private int neutralColorRes;

	private Bitmap leftIcon = null;
	private Bitmap rightIcon = null;

	private int leftRed;
	private int leftGreen;
	private int leftBlue;
	private int redDelta;
	private int greenDelta;
	private int blueDelta;
	private int travel;

	public SwitchNDView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	/**
	 * Caches the left channels and the left-minus-right deltas so getMorphStatusColor can
	 * interpolate on every draw without resolving resources again.
	 */
	private void resolveColors() {
		leftColor = ContextCompat.getColor(getContext(), leftColorRes);
		rightColor = ContextCompat.getColor(getContext(), rightColorRes);
		int rightRed = Color.red(rightColor);
		int rightGreen = Color.green(rightColor);
		int rightBlue = Color.blue(rightColor);
		leftRed = Color.red(leftColor);
		leftGreen = Color.green(leftColor);
		leftBlue = Color.blue(leftColor);
		redDelta = leftRed - rightRed;
		greenDelta = leftGreen - rightGreen;
		blueDelta = leftBlue - rightBlue;
	}

	/**
	 * Runs its body only while leftLimit is 0, so it sets sizes once. Example: width 200 with 10
	 * px padding on each side gives leftLimit 180, maxOffset 90 and travel 90.
	 */
	private void computeDimensions() {
		if (leftLimit == 0) {
			leftLimit = getWidth() - getPaddingLeft() - getPaddingRight();
			middleX = getHeight() - getPaddingTop() - getPaddingBottom();
			// Reapplies the current status now that leftLimit is known, because setStatus placed a
			// RIGHT knob at 0 while leftLimit was still 0.
			setStatus(super.status);

			minOffset = 0;
			maxOffset = leftLimit / 2;
			travel = maxOffset - minOffset;

		}
	}

	@Override
	public void moveBy(int delta) {
		// Clamps to [minOffset, maxOffset]; before computeDimensions has run both are 0, so
		// position stays 0.
		position += delta;
		if (position < minOffset)
			position = minOffset;
		if (position > maxOffset)
			position = maxOffset;
	}

	@Override
	void init(Context c) {
		super.init(c);

		leftColorRes = R.color.red;
		rightColorRes = R.color.green;
		neutralColorRes = R.color.lightgrey_transparent;
		resolveColors();

		setIcons(BitmapFactory.decodeResource(getResources(), R.drawable.content_remove), BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick));

		setBackgroundColor(ContextCompat.getColor(c, R.color.new_transparent));

		// Snapshots the padding at construction; the knob and track are drawn from these offsets.
		rightLimit = getPaddingLeft();
		width = getPaddingTop();

		// Posted so that it runs after layout, when getWidth and getHeight are known; any
		// exception is swallowed and onDraw retries.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					computeDimensions();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// A positive difference means the finger moved left; each branch only flips from the
		// opposite state, so a fling toward the current side changes nothing but is still
		// consumed.
		if (e1.getX() - e2.getX() > 0) {
			if (this.status == Status.RIGHT) {
				setStatus(Status.LEFT);
				invalidate();
				performClick();

			}
		} else {
			if (this.status == Status.LEFT) {
				setStatus(Status.RIGHT);
				invalidate();
				performClick();
			}
		}
		return true;
	}

	public int getMorphStatusColor() {
		// Interpolates only strictly between the ends; at 0 or maxOffset the cached color for
		// getStatus is returned.
		if (position > minOffset && position < maxOffset) { // need to morph
															// color

			float percentageTravelled = 100f / travel * (position - minOffset);
			percentageTravelled /= 100;

			// Example: travel 90 and position 45 give a fraction of 0.5; a left red of 255 and a
			// right red of 0 give delta 255, so red = 255 - 127 = 128.
			int currentRed = leftRed - (int) (redDelta * percentageTravelled);
			int currentGreen = leftGreen
					- (int) (greenDelta * percentageTravelled);
			int currentBlue = leftBlue
					- (int) (blueDelta * percentageTravelled);

			return Color.rgb(currentRed, currentGreen, currentBlue);

		} else {
			if (getStatus() == Status.RIGHT) {
				return rightColor;
			} else
				return leftColor;
		}
	}

	@Override
	public Status getStatus() {
		Status returnValue = status;
		// Null and NOSTATUS both report NOSTATUS. Otherwise, once leftLimit is set, the knob's
		// position decides. Example: leftLimit 180 sets the cutoff at 45, so position 45 or more
		// reads as RIGHT.
		if (returnValue == null || returnValue == Status.NOSTATUS)
			returnValue = Status.NOSTATUS;
		else if (leftLimit != 0) {
			if (position >= leftLimit / 4) {
				returnValue = Status.RIGHT;
			} else
				returnValue = Status.LEFT;
		}
		return returnValue;
	}

	@Override
	public int getStatusColor() {
		// Returns color resource ids, not resolved colors, unlike getMorphStatusColor.
		if (getStatus() == Status.RIGHT)
			return rightColorRes;
		return leftColorRes;
	}

	@Override
	public int getStatusText() {
		// Reads the raw field rather than getStatus, so during a drag the text follows the last
		// set status, not the knob's position.
		if (status == Status.NOSTATUS) {
			return R.string.user_mode_noset;
		} else if (status == Status.RIGHT) {
			return R.string.user_mode_showall;
		} else {
			return R.string.user_mode_nonudes;
		}
	}

	@Override
	public int getUserMode() {
		// Only LEFT maps to the first value; RIGHT and NOSTATUS both give the second.
		if (getStatus() == Status.LEFT)
			return 131072;
		else
			return 262144;
	}

	@Override
	protected boolean handleTap(MotionEvent e) {
		// Any status other than LEFT, including NOSTATUS and null, toggles to LEFT.
		setStatus(status == Status.LEFT ? Status.RIGHT : Status.LEFT);
		invalidate();
		performClick();
		return true;
	}

	public void setColors(int leftColorRes, int rightColorRes, int neutralResource) {
		this.leftColorRes = leftColorRes;
		this.rightColorRes = rightColorRes;
		this.neutralColorRes = neutralResource;
		// Colors take effect on the next draw; this method does not invalidate.
		resolveColors();
	}

	/**
	 * Each icon is scaled to 75%, so a 48 px icon becomes 36 px (the int cast truncates). Passing
	 * null clears that side's icon.
	 */
	public void setIcons(Bitmap leftIcon, Bitmap rightIcon) {
		// scale icons to 75% of their size
		if (rightIcon != null)
			this.rightIcon = Bitmap.createScaledBitmap(rightIcon, (int) (rightIcon.getWidth() * 0.75), (int) (rightIcon.getHeight() * 0.75), true);
		else
			this.rightIcon = null;
		if (leftIcon != null)
			this.leftIcon = Bitmap.createScaledBitmap(leftIcon, (int) (leftIcon.getWidth() * 0.75), (int) (leftIcon.getHeight() * 0.75), true);
		else
			this.leftIcon = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		computeDimensions();

		if (getStatus() == Status.NOSTATUS)
			return;

		// a is the knob's fraction of travel (0 at LEFT, 1 at RIGHT), and b = 1 - a. The knob is
		// leftLimit / 2 wide, and its sides lean by up to leftLimit / 10 px depending on a and b.
		double a = (float) position / ((double) leftLimit / 2d);
		double b = 1 - a;

		path.reset();

		path.moveTo((int) (rightLimit + position - (leftLimit / 10) * a), width + middleX);
		path.lineTo((int) (rightLimit + position + leftLimit / 2 - (leftLimit / 10) * b), width + middleX);
		path.lineTo((int) (rightLimit + position + leftLimit / 2 + (leftLimit / 10) * b), width);
		path.lineTo((int) (rightLimit + position + (leftLimit / 10) * a), width);
		path.lineTo((int) (rightLimit + position - (leftLimit / 10) * a), width + middleX);

		// draw background rectangle
		paint.setColor(ContextCompat.getColor(getContext(), neutralColorRes));
		paint.setStyle(Paint.Style.FILL);
		// The track fills the whole padded content area behind the knob.
		canvas.drawRect(rightLimit, width, rightLimit + leftLimit, width + middleX, paint);

		Bitmap bmp = null;

		if (getStatus() == Status.RIGHT)
			bmp = rightIcon;
		else
			bmp = leftIcon;

		// The same FILL paint is then used for the knob path and the icon.
		paint.setColor(getMorphStatusColor());

		canvas.drawPath(path, paint);

		if (bmp != null) {
			// Centers the icon on the knob's middle (position + leftLimit / 4) and vertically
			// within the content height.
			int pic_x = rightLimit + (int) (leftLimit / 4d - bmp.getWidth() / 2d) + position;
			int pic_y = width + (middleX - bmp.getHeight()) / 2;
			canvas.drawBitmap(bmp, pic_x, pic_y, paint);
		}

	}

	@Override
	public void setStatus(Status status) {
		this.status = status;
		// Before layout leftLimit is 0, so every status maps to position 0 until computeDimensions
		// reapplies it.
		position = status == Status.LEFT ? 0 : leftLimit / 2;
		invalidate();
	}

}
