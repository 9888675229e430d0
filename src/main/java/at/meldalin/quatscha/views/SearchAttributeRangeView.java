/*
 * Edits a numeric search attribute as a from/to range with two seek bars. Every accepted move
 * writes a FromTo for the attribute into userSearch.filters and refreshes both labels. The mapping
 * between values and progress assumes a 0 to 100 progress scale. The bars keep from no greater
 * than to by pushing each other. From at 0 means no lower bound, and to at its maximum shows the
 * ignore label. For attributes without hasAttributeKind, moves are gated by freemium feature 6 and
 * undone when the check fails on release.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.FromTo;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.erotiknd.R;
import app.util.UiHelper;

public class SearchAttributeRangeView extends LinearLayout
{
    private String unit;
    private TextView fromValueText;
    private TextView toValueText;
    private SeekBar fromSeekBar;
    private SeekBar toSeekBar;
    private TextView fillInfoText;
    private SearchAttribute attribute;
    private ImageView collapseIcon;
    private LinearLayout body;

    public SearchAttributeRangeView(final Context context, final SearchAttribute attribute, final UserSearch userSearch, boolean special)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.attribute = attribute;

        View v = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_int, this);

        // A missing unit becomes empty; any other unit gets a leading space for the labels.
        unit = attribute.getUnitName();
        if(unit == null)
            unit = "";
        else
            unit = " " + unit;

        TextView title = (TextView) v.findViewById(R.id.profilesearchattribute_int_title);
        fromValueText = (TextView) v.findViewById(R.id.profilesearchattribute_int_fromvalue);
        toValueText = (TextView) v.findViewById(R.id.profilesearchattribute_int_tovalue);
        fromSeekBar = (SeekBar) v.findViewById(R.id.profilesearchattribute_int_from);
        toSeekBar = (SeekBar) v.findViewById(R.id.profilesearchattribute_int_to);
        fillInfoText = (TextView) v.findViewById(R.id.profilesearchattribute_int_fillinfo);
        collapseIcon = (ImageView) v.findViewById(R.id.profilesearchattribute_int_collapse);
        body = (LinearLayout) v.findViewById(R.id.profilesearchattribute_int_body);

        RelativeLayout collapseLine = (RelativeLayout)v.findViewById(R.id.profilesearchattribute_int_collapse_line);
        collapseLine.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passing true hides the body, so a tap collapses an open body and opens a closed
                // one.
                setExpanded(body.getVisibility() == VISIBLE);
            }
        });

        title.setText(attribute.label);

        FromTo currentValue = (FromTo) attribute.getSearchValue(userSearch);
        // setValues runs before the listeners are attached, so its setProgress calls do not write
        // the filter yet.
        setValues(currentValue);

        fromSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // When the freemium check fails, the bar still moves on screen but the filter is
                // not written. onStopTrackingTouch then restores the stored values.
                if (!attribute.hasAttributeKind() && !UiHelper.checkFreemiumFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager(), false))
                    return;

                updateFilter(userSearch, attribute);

                // Pushes the to bar up so the range never inverts. That setProgress call fires the
                // to bar's listener, which writes the filter again.
                if (fromSeekBar.getProgress() > toSeekBar.getProgress())
                {
                    toSeekBar.setProgress(fromSeekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // On release the check runs again, here with a different overload. On failure the
                // bars snap back to the value stored in userSearch.
                if (!attribute.hasAttributeKind() && !UiHelper.checkFreemiumFeature(6, context, ((FragmentActivity)context).getSupportFragmentManager()))
                    setValues((FromTo) attribute.getSearchValue(userSearch));
            }
        });

        toSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!attribute.hasAttributeKind() && !UiHelper.checkFreemiumFeature(6, context, ((FragmentActivity)context).getSupportFragmentManager(), false))
                    return;

                updateFilter(userSearch, attribute);

                if (toSeekBar.getProgress() < fromSeekBar.getProgress())
                    fromSeekBar.setProgress(toSeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (!attribute.hasAttributeKind() && !UiHelper.checkFreemiumFeature(6, context, ((FragmentActivity)context).getSupportFragmentManager()))
                    setValues((FromTo) attribute.getSearchValue(userSearch));
            }
        });

        // Syncs the labels and the filter with the initial bar positions, since setValues ran
        // before any listener existed.
        updateFilter(userSearch, attribute);

        View separator = v.findViewById(R.id.profilesearchattribute_separator);
        View separatorSPECIAL = v.findViewById(R.id.profilesearchattribute_separatorSPECIAL);

        // special picks which of the two separator views is shown.
        separator.setVisibility(special ? GONE : VISIBLE);
        separatorSPECIAL.setVisibility(special ? VISIBLE : GONE);
    }

    /**
     * Linear map from progress to the attribute range, truncated. Example: minimum 18, maximum 99,
     * progress 50 gives 81 * 50 / 100 = 40.5, plus 18 = 58.5, so 58.
     */
    private int progressToValue(int progress)
    {
        int attribDif = attribute.maximum - attribute.minimum;
        double percentage = ((double) (attribDif * progress)) / 100d;
        return (int) (percentage + attribute.minimum);
    }

    private int valueToProgress(int value)
    {
        // Inverse of progressToValue, truncated and clamped to 0 to 100. Example: value 58 with 18
        // to 99 gives 40 / 0.81 = 49.38, so 49. Value 0 gives a negative result, which clamps to
        // 0.
        int progress = (int) ((double) (value - attribute.minimum) / ((double) (attribute.maximum - attribute.minimum) / 100d));
        if (progress < 0)
        {
            return 0;
        }
        else if (progress > 100)
        {
            return 100;
        }
        else
        {
            return progress;
        }
    }

    private String getFrom()
    {
        // Progress 0 shows the no-lower-bound text instead of a number.
        if (fromSeekBar.getProgress() == 0)
            return getResources().getString(R.string.detailedsearch_from_ignore);
        else
            return getResources().getString(R.string.detailedsearch_from, " " + progressToValue(fromSeekBar.getProgress()) + unit);
    }

    private String getTo()
    {
        // A to bar at its maximum shows the no-upper-bound text, but the filter still stores the
        // attribute maximum.
        if (toSeekBar.getProgress() == toSeekBar.getMax())
            return getResources().getString(R.string.detailedsearch_to_ignore);
        else
            return getResources().getString(R.string.detailedsearch_to, " " + progressToValue(toSeekBar.getProgress()) + unit);
    }

    private void updateFilter(UserSearch userSearch, SearchAttribute attribute)
    {
        fromValueText.setText(getFrom());
        toValueText.setText(getTo());

        int from = progressToValue(fromSeekBar.getProgress());

        // A lower bound at or below the minimum is stored as 0. setValues maps 0 back to progress
        // 0 whenever the minimum is not negative.
        if (from <= attribute.minimum)
            from = 0;

        FromTo value = new FromTo(from, progressToValue(toSeekBar.getProgress()));
        userSearch.filters.put(attribute.attributeId, value);
    }

    /**
     * true hides the body and shows the from/to summary in fillInfoText; false shows the body and
     * clears the summary.
     */
    public void setExpanded(boolean expand)
    {
        body.setVisibility(expand ? GONE : VISIBLE);
        collapseIcon.setImageResource(expand ? R.drawable.nd_light_navigation_expand : R.drawable.nd_light_navigation_collapse);
        fillInfoText.setText(expand ? " (" + getFrom() + " " + getTo() + ")" : "");
    }

    public void setValues(FromTo value)
    {
        fromSeekBar.setProgress(valueToProgress(value.from));
        // A stored upper bound of 0 puts the to bar at its maximum.
        toSeekBar.setProgress(value.to == 0 ? toSeekBar.getMax() : valueToProgress(value.to));
    }
}
