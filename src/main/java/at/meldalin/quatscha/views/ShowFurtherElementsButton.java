/*
 * Acts as a "show more" trigger that clicks itself from onDraw whenever it is drawn while visible,
 * unless the public clickSuppressed flag is set or lock has been called. lock and unlock also
 * switch clickability and focusability. The pressed look follows focus and touch only while the
 * view is clickable.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ShowFurtherElementsButton extends LinearLayout {

    public boolean clickSuppressed;

    private boolean locked = false;


    public ShowFurtherElementsButton(Context c) {
        this(c, null);
    }

    public void disableClick() {
        this.setClickable(false);
        this.setFocusable(false);
    }

    public void enableClick() {
        this.setClickable(true);
        this.setFocusable(true);

    }

    public void lock() {
        locked = true;
        disableClick();
    }

    public void unlock() {
        locked = false;
        enableClick();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clicks itself as soon as it is drawn, unless suppressed or locked
        if (!clickSuppressed && !locked && getVisibility() == View.VISIBLE) {
            performClick();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setPressed(isClickable()
                && (gainFocus));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not clickable, touches are consumed so they don't reach views behind, and the
        // pressed look is cleared.
        if (!isClickable()) {
            setPressed(false);
            return true;
        }

        setPressed(event.getAction() != MotionEvent.ACTION_CANCEL);

        return super.onTouchEvent(event);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.showfurtherelementsbutton_tv_showfurther)).setText(text);
    }


    public ShowFurtherElementsButton(Context c, AttributeSet attrs) {
        super(c, attrs);

        setClickable(true);
        setFocusable(true);
        // LinearLayout skips onDraw by default, and without this the self-click would never fire.
        setWillNotDraw(false);

        LayoutInflater.from(c).inflate(R.layout.oldview_showfurtherelementsbutton, this);

        if (attrs != null) {
            // Reads a text attribute with no namespace as a string resource id. -1 means the
            // attribute is absent, which leaves the layout's own text.
            int textResId = attrs.getAttributeResourceValue(null, "text", -1);
            String textString = null;
            if (textResId > -1) {
                textString = this.getResources().getString(textResId);
            }
            if (textString != null) {
                setText(textString);
            }
        }

    }
}
