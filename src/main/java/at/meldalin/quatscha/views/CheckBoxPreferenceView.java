/*
 * A PreferenceView row with summary text and a checkbox tied to a boolean preference through
 * getBooleanPref and putBooleanPref. The box starts from the stored value, read with a default of
 * true. Tapping the box or the row stores the new state. An optional AllowedToChangeChecker can
 * block a change; a blocked tap unchecks the box and stores false.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class CheckBoxPreferenceView extends PreferenceView
{
    private TextView summaryView;
    private String summary;
    private AllowedToChangeChecker changeChecker;

    public interface AllowedToChangeChecker
    {
        boolean isAllowedToChange();
    }

    public CheckBoxPreferenceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void applyAttributes(TypedArray a)
    {
        super.applyAttributes(a);
        // Index 3 holds the summary. A missing or empty value throws, so every layout that uses
        // this view must set it.
        summary = a.getString(3);

        if (TextUtils.isEmpty(summary)) {
            throw new IllegalStateException("prefsummary not set!");
        }
    }

    @Override
    protected void setupView(Context context)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_checkboxpreference, this);
        bindTitle(view);
    }

    @Override
    protected void bindTitle(final View view)
    {
        super.bindTitle(view);
        summaryView = (TextView) view.findViewById(R.id.pref_summary);
        summaryView.setText(summary);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.pref_checkbox);
        // The box is set from the stored preference each time the view is bound.
        checkBox.setChecked(getBooleanPref(true));

        checkBox.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checker is asked on every tap. When it refuses, the box is forced off and
                // false is stored, even if the box was checked before.
                if (changeChecker != null && !changeChecker.isAllowedToChange()) {
                    checkBox.setChecked(false);
                    putBooleanPref(false);
                    return;
                }

                // CompoundButton toggles itself before calling the click listener, so the box
                // already shows the new state and it is stored as is.
                if (checkBox.isChecked()) {
                    putBooleanPref(true);
                }
                else {
                    putBooleanPref(false);
                }

            }
        });

        // A tap on the row flips the box by hand and writes the preference before changing the
        // box.
        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (changeChecker != null && !changeChecker.isAllowedToChange()) {
                    checkBox.setChecked(false);
                    putBooleanPref(false);
                    return;
                }

                if (checkBox.isChecked()) {
                    putBooleanPref(false);
                    checkBox.setChecked(false);
                }
                else {
                    putBooleanPref(true);
                    checkBox.setChecked(true);
                }
            }
        });
    }

    /**
     * May be set at any time; both click handlers read the field on each tap, so a new checker
     * applies from the next tap.
     */
    public void setAllowedToChangeListener(AllowedToChangeChecker checker)
    {
        changeChecker = checker;


    }

    /**
     * Needs summaryView, which setupView assigns through bindTitle.
     */
    public void setSummaryText(String text)
    {
        summaryView.setText(text);
    }
}
