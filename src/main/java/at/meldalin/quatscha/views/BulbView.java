/*
 * A TextView drawn as a bubble: a filled rounded rectangle plus a small triangle on one side,
 * chosen by direction as a BulbDirection ordinal. setDirection moves the rectangle in by arrowSize
 * on the arrow side and pads the text. onDraw builds the arrow path and the rectangle from the
 * current size, caches them and reuses them. invalidate and setDirection clear these caches so the
 * next draw rebuilds them. Both shapes use one paint and are drawn under the text.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;


import androidx.core.content.ContextCompat;

public class BulbView extends TextView
{
    int viewWidth;
    int viewHeight;
    /**
     * Half of 20dp in pixels; the arrow sticks out this far from the rectangle and is twice this
     * wide at its base.
     */
    int arrowSize;
    Paint paint;
    int color;
    /**
     * The constructor always replaces this with the styled value or 10dp in pixels.
     */
    int cornerRadius = 10;

    public enum BulbDirection
    {
        LEFT, TOP, RIGHT, BOTTOM

    }

    /**
     * An int ordinal of BulbDirection, from 0 for LEFT to 3 for BOTTOM, as read from the styled
     * attribute.
     */
    int direction = 0;
    /**
     * Gap between the rounded rectangle and each view edge; only the side facing the arrow is
     * non-zero, and it equals arrowSize.
     */
    int topInset;
    int bottomInset;
    int leftInset;
    int rightInset;
    RectF bubbleRect;
    Path topArrowPath;
    Path leftArrowPath;
    Path rightArrowPath;
    Path bottomArrowPath;

    public BulbView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BulbView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Attribute indices: 0 is colour, 1 is direction and 2 is corner radius. The defaults are
        // blue_transparent, TOP and 10dp.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BulbView, defStyle, 0);
        this.color = a.getColor(0, ContextCompat.getColor(getContext(), R.color.blue_transparent));
        this.cornerRadius = a.getDimensionPixelSize(2, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics()));
        this.direction = a.getInt(1, BulbDirection.TOP.ordinal());
        a.recycle();
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.color);
        // For example, at density 2.0, 20dp is 40px, so arrowSize is 20px.
        this.arrowSize = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, this.getResources().getDisplayMetrics())) / 2;
        // Runs after arrowSize is set, because setDirection uses it for the insets and the
        // padding.
        setDirection(this.direction);
    }

    @Override
    public void invalidate()
    {
        // Clears every cached path and the rectangle, so the next onDraw rebuilds them from the
        // current width and height.
        this.leftArrowPath = (this.rightArrowPath = (this.topArrowPath = this.bottomArrowPath = null));
        this.bubbleRect = null;
        super.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        if (this.direction == BulbDirection.BOTTOM.ordinal()) {

            if (this.bottomArrowPath == null) {

                this.bottomArrowPath = new Path();
                // The tip sits at the bottom centre, with the base arrowSize higher. For a 200x100
                // view with arrowSize 20, the points are (80,80), (100,100) and (120,80).
                this.bottomArrowPath.moveTo(this.viewWidth / 2 - this.arrowSize, this.viewHeight - this.arrowSize);
                this.bottomArrowPath.lineTo(this.viewWidth / 2, this.viewHeight);
                this.bottomArrowPath.lineTo(this.viewWidth / 2 + this.arrowSize, this.viewHeight - this.arrowSize);
                this.bottomArrowPath.lineTo(this.viewWidth / 2 - this.arrowSize, this.viewHeight - this.arrowSize);
            }

            canvas.drawPath(this.bottomArrowPath, this.paint);
        }

        if (this.direction == BulbDirection.TOP.ordinal()) {

            if (this.topArrowPath == null) {

                this.topArrowPath = new Path();
                // The tip sits at y 0 on the centre line, and the base lies on y = arrowSize,
                // where the rectangle's top inset starts, so the two shapes meet.
                this.topArrowPath.moveTo(this.viewWidth / 2 - this.arrowSize, (float) this.arrowSize);
                this.topArrowPath.lineTo(this.viewWidth / 2, 0);
                this.topArrowPath.lineTo(this.viewWidth / 2 + this.arrowSize, (float) this.arrowSize);
                this.topArrowPath.lineTo(this.viewWidth / 2 - this.arrowSize, (float) this.arrowSize);
            }

            canvas.drawPath(this.topArrowPath, this.paint);
        }

        if (this.direction == BulbDirection.LEFT.ordinal()) {

            if (this.leftArrowPath == null) {

                this.leftArrowPath = new Path();
                // The tip sits at x 0 on the vertical centre, and the base lies on x = arrowSize,
                // which is the rectangle's left edge.
                this.leftArrowPath.moveTo(this.arrowSize, this.viewHeight / 2 - this.arrowSize);
                this.leftArrowPath.lineTo(0, this.viewHeight / 2);
                this.leftArrowPath.lineTo(this.arrowSize, this.viewHeight / 2 + this.arrowSize);
                this.leftArrowPath.lineTo(this.arrowSize, this.viewHeight / 2 - this.arrowSize);
            }

            canvas.drawPath(this.leftArrowPath, this.paint);
        }

        if (this.direction == BulbDirection.RIGHT.ordinal()) {

            if (this.rightArrowPath == null) {

                this.rightArrowPath = new Path();
                // Mirrors the left arrow against the right edge, with the tip at x = viewWidth.
                this.rightArrowPath.moveTo(this.viewWidth - this.arrowSize, this.viewHeight / 2 - this.arrowSize);
                this.rightArrowPath.lineTo(this.viewWidth, this.viewHeight / 2);
                this.rightArrowPath.lineTo(this.viewWidth - this.arrowSize, this.viewHeight / 2 + this.arrowSize);
                this.rightArrowPath.lineTo(this.viewWidth - this.arrowSize, this.viewHeight / 2 - this.arrowSize);
            }

            canvas.drawPath(this.rightArrowPath, this.paint);
        }

        // The rectangle leaves out the arrow strip. For direction TOP, a 200x100 view and
        // arrowSize 20, it spans (0,20) to (200,100).
        if (this.bubbleRect == null) {
            this.bubbleRect = new RectF(new Rect(this.leftInset, this.topInset, this.viewWidth - this.rightInset, this.viewHeight - this.bottomInset));
        }

        // Drawn after the arrow and before super.onDraw, so the text lies on top of both shapes.
        canvas.drawRoundRect(this.bubbleRect, (float) this.cornerRadius, (float) this.cornerRadius, this.paint);
        super.onDraw(canvas);
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
        // Only the side that matches the direction gets an inset. An int outside 0..3 leaves every
        // inset at zero, and onDraw then draws no arrow.
        this.leftInset = direction == BulbDirection.LEFT.ordinal() ? this.arrowSize : 0;
        this.topInset = direction == BulbDirection.TOP.ordinal() ? this.arrowSize : 0;
        this.rightInset = direction == BulbDirection.RIGHT.ordinal() ? this.arrowSize : 0;
        this.bottomInset = direction == BulbDirection.BOTTOM.ordinal() ? this.arrowSize : 0;
        // Each side is padded by arrowSize, plus the inset on the arrow side. For TOP with
        // arrowSize 20 this gives left 20, top 40, right 20, bottom 20.
        this.setPadding(this.leftInset + this.arrowSize, this.topInset + this.arrowSize, this.rightInset + this.arrowSize, this.bottomInset + this.arrowSize);
        // The cached shapes depend on the insets just changed, so they are dropped and rebuilt on
        // the next draw.
        this.rightArrowPath = null;
        this.leftArrowPath = null;
        this.topArrowPath = null;
        this.bottomArrowPath = null;
        this.bubbleRect = null;
    }
}
