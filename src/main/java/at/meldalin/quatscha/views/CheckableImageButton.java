/*
 * An ImageButton that keeps a checked flag and exposes it as the android state_checked drawable
 * state, so state-list drawables can show it. performClick updates the flag before the normal
 * click: mode 0 always checks, mode 1 toggles, and any other mode leaves the flag unchanged.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import at.meldalin.quatscha.erotiknd.R;

public class CheckableImageButton extends ImageButton implements Checkable
{
    private static final int[] CHECKED_STATE = new int[]{android.R.attr.state_checked};

    // 0: click always checks, 1: click toggles
    protected int checkMode;
    protected boolean checked;

    public CheckableImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
        checkMode = a.getInt(0, 0);
        a.recycle();
        // The starting flag comes from the android:state_checked attribute in layout XML and
        // defaults to false.
        checked = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "state_checked", false);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // Reserves extra slots for the checked state before merging it in.
        int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE.length);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }

        return drawableState;
    }

    @Override
    public boolean performClick()
    {
        if (checkMode == 0) {
            setChecked(true);
        }
        else if (checkMode == 1) {
            toggle();
        }

        // The flag changes first, so click listeners already see the new state.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Refreshes only on a real change; the new drawable state then runs drawableStateChanged,
        // which redraws the button.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }

    }

    @Override
    public void toggle()
    {
        setChecked( !checked );
    }
}
