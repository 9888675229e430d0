/*
 * Shows one checkable option row with optional separator and text. The option id is returned by
 * getId, and click listeners are attached to the checkbox instead of the row.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class SelectOptionView extends LinearLayout
{
    CheckBox checkBox;
    int optionId;

    public SelectOptionView(Context context, boolean showSeparator, String optionText, boolean selected, int optionId)
    {
        super(context);
        this.optionId = optionId;

        setOrientation(LinearLayout.VERTICAL);

        View v = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_select_option, this);

        v.findViewById(R.id.profilesearchattribute_select_option_separator).setVisibility(showSeparator ? VISIBLE : GONE);
        ((TextView) v.findViewById(R.id.profilesearchattribute_select_option_text)).setText(optionText);
        checkBox = (CheckBox) v.findViewById(R.id.profilesearchattribute_select_option_checkbox);

        checkBox.setChecked(selected);
    }

    public boolean isChecked()
    {
        return checkBox.isChecked();
    }

    /**
     * getId returns the option id given to the constructor, not the view id; setId does not change
     * what this returns.
     */
    @Override
    public int getId()
    {
        return optionId;
    }

    /**
     * The listener goes to the checkbox, so only taps on the checkbox reach it, not taps elsewhere
     * on the row.
     */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        checkBox.setOnClickListener(listener);
    }
}
