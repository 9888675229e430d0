/*
 * Shows a text label inside a layout inflated from view_seebelow, with the text and an optional
 * pixel text size read from XML attributes in the constructor. The constructor stores both values
 * in fields, and inflateLayout then applies them to the inner TextView, so the attributes have to
 * be read before inflation. After construction, setText and setTextSize write straight to that
 * TextView.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class SeeBelowView extends FrameLayout {
    // XML attributes
    private String text;
    /**
     * Size in pixels; 0 means the attribute was absent, and the layout's own size is kept.
     */
    private int textSize;

    // Views
    private TextView textView;

    public SeeBelowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeeBelowView(Context context) {
        this(context, null);
    }

    public SeeBelowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources.Theme theme = context.getTheme();
        // Indices 0 and 1 are positions in the R.styleable.SeeBelowView array, not
        // attribute ids.
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.SeeBelowView, 0, 0);
        try {
            text = array.getString(0);
            textSize = array.getDimensionPixelSize(1, 0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The TypedArray is recycled on every path, even when reading fails, so the array is
            // not leaked. If reading fails, text stays null and textSize stays 0.
            array.recycle();
        }

        inflateLayout(context);
    }

    public void inflateLayout(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.view_seebelow, this);
        textView = (TextView) this.findViewById(R.id.seebelow_text);
        textView.setText(text);
        // A size of 0 or less leaves the text size set by the layout unchanged.
        if(textSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setText(int resource) {
        textView.setText(resource);
    }

    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
