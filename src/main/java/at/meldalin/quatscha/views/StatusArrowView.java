/*
 * Draws a status arrow: a band over the top third in the background colour, a wide downward
 * triangle in the same colour, and a smaller downward triangle in a colour that callers can
 * change. All geometry is recomputed from the view's padded size on every draw, so the shape
 * follows any change in size.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import at.meldalin.quatscha.erotiknd.R;

public class StatusArrowView extends View
{
  Paint fillPaint;
  Paint arrowPaint;
  Path trianglePath;
  Path arrowPath;
  int width;
  int height;

  /**
   * Holds a color resource id, not a color value; onDraw resolves it through getColor.
   */
  private int arrowColor = R.color.new_transparent;

  public StatusArrowView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initPaints();
  }

  private void initPaints()
  {
    setBackgroundColor(getResources().getColor(R.color.new_transparent));
    fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(getResources().getColor(R.color.background));

    arrowPaint = new Paint();
    arrowPaint.setStyle(Paint.Style.FILL);

    trianglePath = new Path();
    arrowPath = new Path();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    width = getWidth() - getPaddingLeft() - getPaddingRight();
    height = getHeight() - getPaddingTop() - getPaddingBottom();

    trianglePath.reset();
    // The background triangle's base half-width and its depth are both 0.95 × height. For example,
    // with width 200 and height 40 the base runs from x 62 to 138 and the apex sits at (100, 38).
    trianglePath.moveTo((int)((double)(width / 2) - ((double)height * 0.95)), 0);
    trianglePath.lineTo((float)(width / 2), (int)((double)height * 0.95));
    trianglePath.lineTo((int)((double)(width / 2) + ((double)height * 0.95)), 0);
    trianglePath.lineTo((int)((double)(width / 2) - ((double)height * 0.95)), 0);

    canvas.drawRect(0, 0, width, height / 3, fillPaint);
    canvas.drawPath(trianglePath, fillPaint);

    arrowPath.reset();
    // The arrow is half as deep as the view: with width 200 and height 40, the base runs from 80
    // to 120 and the apex is at (100, 20), inside the background triangle.
    arrowPath.moveTo(width / 2 - height / 2, 0);
    arrowPath.lineTo(width / 2, height / 2);
    arrowPath.lineTo(width / 2 + height / 2, 0);
    arrowPath.lineTo(width / 2 - height / 2, 0);

    arrowPaint.setColor(getResources().getColor(arrowColor));
    canvas.drawPath(arrowPath, arrowPaint);
  }

  /**
   * The argument must be a color resource id, because onDraw passes it to getColor.
   */
  public void setColor(int color)
  {
    arrowColor = color;
    invalidate();
  }
}
