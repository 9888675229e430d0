/*
 * Draws a three-position slider switch: a grey bar with three marker dots and a knob that can be
 * tapped, dragged or flung between LEFT, MIDDLE and RIGHT. The knob's colour blends linearly from
 * yellow to green to red, using channel deltas worked out once in init. The geometry is computed
 * once, on the first layout, in initGeometry. Gesture hooks move the integer position, getStatus
 * turns position into a status by the midpoints, and setStatus snaps position back to a marker.
 * Choosing RIGHT also sets a flag on the session's current user.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;
import app.billing.SessionManager;

public class Switch3SView extends SwipeStatusView {

    
    /**
     * Resolved ARGB values for the three solid and three transparent status colours; the outer
     * knob positions use these directly.
     */
    private int yellowColor;
    private int greenColor;
    private int redColor;
    private int yellowTransColor;
    private int greenTransColor;
    private int redTransColor;

    /**
     * Color resource ids, as opposed to resolved colours; getStatusColor returns these and onDraw
     * resolves the grey ones.
     */
    private int greenRes;
    private int greyRes;
    private int greyTransRes;
    private int yellowRes;


    private int redRes;


    /**
     * Channel values and the yellow→green and green→red channel deltas, so that a blend is start −
     * delta × fraction.
     */
    private int yellowRed;
    private int yellowGreen;
    private int yellowBlue;

    private int greenRed;
    private int greenGreen;

    private int greenBlue;

    private int yellowGreenRedDelta;
    private int yellowGreenGreenDelta;
    private int yellowGreenBlueDelta;

    private int greenRedDeltaRed;
    private int greenRedDeltaGreen;
    private int greenRedDeltaBlue;
   

    private int yellowTransRed;
    private int yellowTransGreen;
    private int yellowTransBlue;

    private int greenTransRed;
    private int greenTransGreen;

    private int greenTransBlue;

    private int yellowTransGreenTransRedDelta;
    private int yellowTransGreenTransGreenDelta;
    private int yellowTransGreenTransBlueDelta;

    private int greenTransRedDeltaRed;
    private int greenTransRedDeltaGreen;
    private int greenTransRedDeltaBlue;

    /**
     * The alpha of the transparent red, used for every blended transparent colour; the stored
     * yellow and green transparent colours keep their own alpha only at the outer positions.
     */
    private int alpha;

    /**
     * Knob x positions, measured from the left padding. All are 0 until initGeometry has run.
     */
    int leftPosition;
    int centerPosition;
    int rightPosition;
  

    /**
     * Pixel distances from left to center and from center to right, used as the divisors that turn
     * a position into a blend fraction from 0 to 1.
     */
    float leftSpan;
    

  

    float rightSpan;
   

    float morphRadius;
    float knobRadius;

    /**
     * Set by moveBy and reset to 0 by setStatus, so handleTap can tell whether a drag came before
     * the tap.
     */
    int lastDelta;



    /**
     * The bar rectangle, built lazily on the first draw and kept from then on.
     */
    RectF bounds = null;

    public Switch3SView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void initGeometry() {
        // leftLimit doubles as the "already measured" flag, so this runs until the view has a
        // nonzero padded width. Example: padded width 300 and height 60 give knobRadius 30,
        // morphRadius ≈21.43, leftPosition 51, centerPosition 150, rightPosition 248 (248.57
        // truncated), rightSpan 98 and leftSpan 99.
        if (leftLimit == 0) {
            leftLimit = getWidth() - getPaddingLeft() - getPaddingRight();
            middleX = getHeight() - getPaddingTop() - getPaddingBottom();
            knobRadius = middleX / 2;
            morphRadius = (float) (knobRadius/1.4); // radius for intermediate morph target
            leftPosition = (int) (0 + knobRadius + morphRadius);
            centerPosition = leftLimit / 2;
            rightPosition = (int) (leftLimit - knobRadius - morphRadius);

            rightSpan = rightPosition - centerPosition;
            leftSpan = centerPosition - leftPosition;
            // Re-applies the current status so that position moves onto the marker that has just
            // been computed.
            setStatus(status);

        }

    }

    public int getMorphStatusColor() {

        int morphColor;
        // between the left and the center position: morph from yellow to green
        if (position > leftPosition && position < centerPosition) {
            // This reduces to (position − left) / leftSpan. With the example geometry, position
            // 100 gives 49/99 ≈ 0.49, so each channel moves about halfway from yellow toward
            // green.
            float positionWithin = ((float) (position-leftPosition) * ((float) 100 / leftSpan)) / (float) 100;
            morphColor = Color.rgb(yellowRed - (int) ((float) yellowGreenRedDelta * positionWithin),
                    yellowGreen - (int) ((float) yellowGreenGreenDelta * positionWithin),
                    yellowBlue - (int) ((float) yellowGreenBlueDelta * positionWithin));
        }
        // between the center and the right position: morph from green to red
        else if (position > centerPosition && position < rightPosition) {
            float positionWithin = ((float) (position-centerPosition) * ((float) 100 / rightSpan)) / (float) 100;
            morphColor = Color.rgb(greenRed - (int) ((float) greenRedDeltaRed * positionWithin),
                    greenGreen - (int) ((float) greenRedDeltaGreen * positionWithin),
                    greenBlue - (int) ((float) greenRedDeltaBlue * positionWithin));
        } else {
            // The strict comparisons above send the exact marker positions here, and the colour is
            // then chosen by the position-based status. NOSTATUS falls through to green.
            morphColor = greenColor; // default: green, red or yellow at the outer positions
            if (getStatus() == Status.RIGHT)
                morphColor = redColor;
            else if (getStatus() == Status.LEFT)
                morphColor = yellowColor;
        }
        return morphColor;
    }

    /**
     * Mirrors getMorphStatusColor, but blends the transparent colour set and applies the shared
     * alpha to the blended values.
     */
    private int getStatusColorTransparent() {

        int morphColor;
        if (position > leftPosition && position < centerPosition) {
            float positionWithin = ((float) (position-leftPosition) * ((float) 100 / leftSpan)) / (float) 100;
            morphColor = Color.argb(alpha, yellowTransRed - (int) ((float) yellowTransGreenTransRedDelta * positionWithin),
                    yellowTransGreen - (int) ((float) yellowTransGreenTransGreenDelta * positionWithin),
                    yellowTransBlue - (int) ((float) yellowTransGreenTransBlueDelta * positionWithin));
        }
        // between the center and the right position
        else if (position > centerPosition && position < rightPosition) {
            float positionWithin = ((float) (position-centerPosition) * ((float) 100 / rightSpan)) / (float) 100;
            morphColor = Color.argb(alpha, greenTransRed - (int) ((float) greenTransRedDeltaRed * positionWithin),
                    greenTransGreen - (int) ((float) greenTransRedDeltaGreen * positionWithin),
                    greenTransBlue - (int) ((float) greenTransRedDeltaBlue * positionWithin));
        } else {
            morphColor = greenTransColor; // default: transparent green, red or yellow at the outer positions
            if (getStatus() == Status.RIGHT)
                morphColor = redTransColor;
            else if (getStatus() == Status.LEFT)
                morphColor = yellowTransColor;
        }

        return morphColor;
    }


    @Override
    public void moveBy(int move) {
        // The raw delta is stored before clamping, so a drag that is stopped at an end still
        // counts as movement for handleTap.
        lastDelta = move;
        position += move;
        // Keeps the knob between the outer markers. Before geometry exists both are 0, so position
        // is forced to 0.
        if (position < leftPosition)
            position = leftPosition;
        if (position > rightPosition)
            position = rightPosition;
    }

    public Status nextStatus(int direction) {
        // Only the sign of direction matters.
        if (direction == 0 || status == null)
            return status; // no movement: keep the current status
        switch (status) {
            case LEFT:
                // moving right: go to right if already past the right threshold, else to middle
                return (direction > 0) ? ((getStatus() == Status.RIGHT) ? Status.RIGHT : Status.MIDDLE) : Status.LEFT;
            case MIDDLE:
                // go right or left accordingly
                return (direction > 0) ? Status.RIGHT : Status.LEFT;
            case RIGHT:
                // moving left: go to left if already past the left threshold, else to middle
                return (direction > 0) ? Status.RIGHT : (getStatus() == Status.LEFT) ? Status.LEFT : Status.MIDDLE;
            default:
                return status;
        }
    }

    @Override
    public void setStatus(Status statusParam) {
        status = statusParam;
        if (status == Status.RIGHT) {
            // Each status pins position to its marker. NOSTATUS and null land on centerPosition.
            position = rightPosition;
            // Choosing RIGHT sets the flirter flag on the session user, if there is one. No branch
            // here clears that flag.
            Profile user = SessionManager.getInstance().getUser();
            if (null != user)
                user.setFlirter(true);
        } else if (status == Status.LEFT)
            position = leftPosition;
        else
            position = centerPosition;

        // Clearing lastDelta makes the next tap a direct tap.
        lastDelta = 0;

        invalidate();
    }

    @Override
    public Status getStatus() {
        // Derived from position, not from the stored field: a knob past the midpoint between two
        // markers reports the nearer one. With the example geometry, positions above 199 are
        // RIGHT, below 100 are LEFT, and the rest MIDDLE.
        if (status == null || status == Status.NOSTATUS)
            return Status.NOSTATUS;
        else if (position > (rightPosition + centerPosition) / 2)
            return Status.RIGHT;
        else if (position < (centerPosition + leftPosition) / 2)
            return Status.LEFT;
        else
            return Status.MIDDLE;
    }

    @Override
    public int getStatusColor() {
        // Returns a color resource id; NOSTATUS and null map to green.
        int colorRes = greenRes;
        if (status == Status.RIGHT)
            colorRes = redRes;
        else if (status == Status.LEFT)
            colorRes = yellowRes;
        return colorRes;
    }

    @Override
    public int getStatusText() {
        if (status == Status.RIGHT)
            return R.string.user_mode_flirt;
        if (status == Status.MIDDLE)
            return R.string.user_mode_public;
        // LEFT, NOSTATUS and null all fall through to the dnd text.
        return R.string.user_mode_dnd;
    }

    @Override
    public int getUserMode() {
        // Returns a fixed numeric code for each status; LEFT, NOSTATUS and null share the last
        // one.
        if (status == Status.RIGHT)
            return 393216;
        if (status == Status.MIDDLE)
            return 262144;
        else
            return 131072;
    }

    @Override
    public void init(Context context) {
        // The superclass sets up its own state first.
        super.init(context);

        yellowRes = R.color.yellow;
        greenRes = R.color.green;
        redRes = R.color.red;
        greyTransRes = R.color.grey_transparent;
        greyRes = R.color.grey;

        // calculate delta values between the different possible r, g and b values in
        // original and transparent mode
        yellowColor = ContextCompat.getColor(context, R.color.yellow);
        yellowRed = Color.red(yellowColor);
        yellowGreen = Color.green(yellowColor);
        yellowBlue = Color.blue(yellowColor);
        greenColor = ContextCompat.getColor(context,greenRes);
        greenRed = Color.red(greenColor);
        greenGreen = Color.green(greenColor);
        greenBlue = Color.blue(greenColor);
        redColor = ContextCompat.getColor(context, redRes);
        int redRed = Color.red(redColor);
        int redGreen = Color.green(redColor);
        int redBlue = Color.blue(redColor);

        yellowGreenRedDelta = yellowRed - greenRed;
        yellowGreenGreenDelta = yellowGreen - greenGreen;
        yellowGreenBlueDelta = yellowBlue - greenBlue;

        greenRedDeltaRed = greenRed - redRed;
        greenRedDeltaGreen = greenGreen - redGreen;
        greenRedDeltaBlue = greenBlue - redBlue;

        yellowTransColor = ContextCompat.getColor(context, R.color.yellow_transparent);
        yellowTransRed = Color.red(yellowTransColor);
        yellowTransGreen = Color.green(yellowTransColor);
        yellowTransBlue = Color.blue(yellowTransColor);
        greenTransColor = ContextCompat.getColor(context,R.color.green_transparent);
        greenTransRed = Color.red(greenTransColor);
        greenTransGreen = Color.green(greenTransColor);
        greenTransBlue = Color.blue(greenTransColor);
        redTransColor = ContextCompat.getColor(context, R.color.red_transparent);
        int redTransRed = Color.red(redTransColor);
        int redTransGreen = Color.green(redTransColor);
        int redTransBlue = Color.blue(redTransColor);
        // Only the transparent red's alpha is kept; see the alpha field.
        alpha = Color.alpha(redTransColor);

        yellowTransGreenTransRedDelta = yellowTransRed - greenTransRed;
        yellowTransGreenTransGreenDelta = yellowTransGreen - greenTransGreen;
        yellowTransGreenTransBlueDelta = yellowTransBlue - greenTransBlue;

        greenTransRedDeltaRed = greenTransRed - redTransRed;
        greenTransRedDeltaGreen = greenTransGreen - redTransGreen;
        greenTransRedDeltaBlue = greenTransBlue - redTransBlue;

     
        // Each status icon is decoded and then scaled to 75% of its resource size, with filtering,
        // once per view.
        flirtBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nd_social_status_flirt);
        flirtBitmap = Bitmap.createScaledBitmap(flirtBitmap, (int)((double)flirtBitmap.getWidth() * 0.75), (int)((double)flirtBitmap.getHeight() * 0.75), true);
        publicBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nd_social_status_public);
        publicBitmap = Bitmap.createScaledBitmap(publicBitmap, (int)((double)publicBitmap.getWidth() * 0.75), (int)((double)publicBitmap.getHeight() * 0.75), true);
        dndBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nd_social_status_dnd);
        dndBitmap = Bitmap.createScaledBitmap(dndBitmap, (int)((double)dndBitmap.getWidth() * 0.75), (int)((double)dndBitmap.getHeight() * 0.75), true);

        
        // make the view background transparent, the bar and the knob are drawn manually
        setBackgroundColor(ContextCompat.getColor(context, R.color.new_transparent));

        // rightLimit is reused as the x offset (left padding) and width as the y offset (top
        // padding) for all drawing and tap mapping.
        rightLimit = getPaddingLeft();
        width = getPaddingTop();
        // At this point every position is 0, so this only marks the view as NOSTATUS and hides it
        // in onDraw.
        setStatus(Status.NOSTATUS);
        // compute the geometry once the view has been laid out
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception during measurement is swallowed; onDraw tries initGeometry
                    // again anyway.
                    initGeometry();
                } catch (Exception e) {
                    // do nothing
                }

            }
        });
    }

    private Bitmap dndBitmap = null;
    private Bitmap publicBitmap = null;
    private Bitmap flirtBitmap = null;

    @Override
    protected boolean handleFling(MotionEvent startEvent, MotionEvent event, float velocityX, float velocityY) {
        // The sign of the horizontal distance between the two events picks the direction; a flat
        // fling keeps the current status.
        setStatus(nextStatus((int) (event.getX() - startEvent.getX())));
        invalidate();
        performClick();
        return true; // always return true to consume
    }

    @Override
    protected boolean scrollByDistance(float x) {
        // The scroll distance is negated before it is added to position by moveBy.
        moveBy((int) -x);
        invalidate();
        return true; // always return true to consume
    }

    @Override
    protected boolean handleTap(MotionEvent event) {
        if (lastDelta == 0) {
            // if tapped directly on element, go to this location directly
            position = (int) event.getX() - rightLimit;
            setStatus(getStatus());
        } else {
            // if swiped or moved, go to next status
            setStatus(nextStatus(lastDelta));
        }
        invalidate();
        performClick();
        return true; // always return true to consume
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This does nothing after the first successful measurement.
        initGeometry();

        if (bounds == null) {
            int span = leftLimit;
            float radius = knobRadius;

            // adding a margin at top and bottom to make it smaller than the control border
            float top = (float) (width + middleX * 0.35);
            float bottom = (float) (width + middleX - middleX * 0.35);

            bounds = new RectF(rightLimit + radius, top,
                    rightLimit + span - radius, bottom);
        }

        // render stuff only if the status is not NoStatus (anymore)
        if (status != Status.NOSTATUS) {
            paint.setColor(ContextCompat.getColor(getContext(), greyTransRes));

            // draw the background bar (and round it)
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, 20, 20, paint);

            // draw circles representing the status marker
            paint.setColor(ContextCompat.getColor(getContext(), greyRes));
            
            // Three fixed 8 px dots mark the positions the knob can rest on.
            canvas.drawCircle(rightLimit + leftPosition, width + knobRadius, 8, paint);
            canvas.drawCircle(rightLimit + centerPosition, width + knobRadius, 8, paint);
            canvas.drawCircle(rightLimit + rightPosition, width + knobRadius, 8, paint);

            // draw the color base with a precalculated semi-transparent color
            paint.setColor(getStatusColorTransparent());
            // A semi-transparent halo of knobRadius is drawn first, then the solid morph circle of
            // morphRadius on top of it.
            canvas.drawCircle(rightLimit + position, width + knobRadius, knobRadius, paint);

         
            // Draw the morph circle
            paint.setColor(getMorphStatusColor());
            canvas.drawCircle(rightLimit + position, width + knobRadius, morphRadius, paint);

            // Load the appropriate icon bitmap
            Bitmap bitmap = publicBitmap;
            // The icon follows the position-based status, so it switches as the knob crosses a
            // midpoint during a drag.
            if (getStatus() == Status.RIGHT)
                bitmap = flirtBitmap;
            else if (getStatus() == Status.LEFT)
                bitmap = dndBitmap;
            // The icon is centred horizontally on the knob and vertically within the content
            // height.
            canvas.drawBitmap(bitmap, rightLimit + position - bitmap.getWidth() / 2,
                    width + (middleX - bitmap.getHeight()) / 2, paint);
        }
    }
}
