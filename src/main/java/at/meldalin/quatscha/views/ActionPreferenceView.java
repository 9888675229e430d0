/*
 * A PreferenceView row that inflates view_preference into itself and fills its pref_summary text
 * with a summary taken from the styled attributes; setSummaryText can replace that text later.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ActionPreferenceView extends PreferenceView
{
    private TextView summaryView;
    private String summaryText;

    public ActionPreferenceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void applyAttributes(TypedArray a)
    {
        super.applyAttributes(a);
        // Index 3 holds the summary. A missing or empty value throws, so every layout that uses
        // this view must set it.
        summaryText = a.getString(3);

        if (TextUtils.isEmpty(summaryText)) {
            throw new IllegalStateException("prefsummary not set!");
        }
    }

    @Override
    protected void setupView(Context context)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_preference, this);
        // Binds right after inflating, because bindTitle looks up pref_summary inside the layout
        // that was just inflated.
        bindTitle(view);
    }

    @Override
    protected void bindTitle(View view)
    {
        super.bindTitle(view);
        summaryView = (TextView) view.findViewById(R.id.pref_summary);
        // Shows the attribute summary first; summaryView is kept so the text can be changed later.
        summaryView.setText(summaryText);
    }

    /**
     * Works only after bindTitle has assigned summaryView.
     */
    public void setSummaryText(String text)
    {
        summaryView.setText(text);
    }
}
