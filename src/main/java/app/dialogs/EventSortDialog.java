/*
 * Lets the user choose a sort order and a category filter for activity events, and broadcasts the
 * choice as a SortEvent on the default EventBus. The current sort and filter arrive as "a.c.s" and
 * "a.c.f" and preselect the matching buttons; the filter group gets one radio button per category
 * from ChatCategoryProvider, with the category id as its view id. The action button reads both
 * groups, posts the event and closes, while cancel only closes.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import app.billing.ChatCategoryProvider;
import de.greenrobot.event.EventBus;
import app.events.SortEvent;
import app.model.ActivityEventCategory;

import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;

public class EventSortDialog extends DialogFragment {

    
    public EventSortDialog() {
        // Set style with styleNoTitle to remove title bar
        setStyle(STYLE_NO_TITLE, 0);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int sortCurrent = getArguments().getInt("a.c.s");
        final int filterCurrent = getArguments().getInt("a.c.f");

        final View b = inflater.inflate(R.layout.fragmentdialog_activityeventsort, container);

        b.findViewById(R.id.aesort_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) { }
            }
        });
        b.findViewById(R.id.aesort_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sort codes are 0 for relevance, 1 for date and 2 for distance; with nothing
                // checked, sort stays 0.
                int sort = 0;
                int filter = 0;
                RadioGroup sortGroup = (RadioGroup)b.findViewById(R.id.aesort_sort);
                // R ids are not constants here, so no switch.
                int sortId = sortGroup.getCheckedRadioButtonId();
                if (sortId == R.id.aesort_sort_relevance) sort = 0;
                else if (sortId == R.id.aesort_sort_date) sort = 1;
                else if (sortId == R.id.aesort_sort_distance) sort = 2;
                RadioGroup filterGroup = (RadioGroup)b.findViewById(R.id.aesort_filter);
                // The checked id doubles as the filter: "all" maps to 0, no selection keeps the
                // current filter, and any other id is a category id from the buttons added below.
                // For example, if the current filter names a category skipped for its flag, it has
                // no button, so nothing is checked and the old value is posted again.
                filter = filterGroup.getCheckedRadioButtonId();
                if(filter == R.id.aesort_filter_all)
                    filter = 0;
                else if(filter == View.NO_ID)
                    filter = filterCurrent;

                EventBus.getDefault().post(new SortEvent(sort, filter));
                dismiss();
            }
        });

        RadioButton sortBtn = (RadioButton)b.findViewById(R.id.aesort_sort_relevance);
        // Any sort value other than 1 or 2 preselects relevance.
        if(sortCurrent == 1)
            sortBtn = (RadioButton)b.findViewById(R.id.aesort_sort_date);
        else if(sortCurrent == 2)
            sortBtn = (RadioButton)b.findViewById(R.id.aesort_sort_distance);
        sortBtn.setChecked(true);
        if(filterCurrent == 0)
            ((RadioButton)b.findViewById(R.id.aesort_filter_all)).setChecked(true);

        RadioGroup filterGroup = (RadioGroup)b.findViewById(R.id.aesort_filter);
        ArrayList<ActivityEventCategory> items = ChatCategoryProvider.getInstance().getItems();
        if(items != null) {
            for (ActivityEventCategory category : items) {
                // categories with flag 4 are not offered as filter
                if ((category.flags & 4) != 0)
                    continue;
                RadioButton actionBtn = new RadioButton(getContext());
                actionBtn.setText(category.name);
                // Using the category id as the view id lets the click handler read the filter
                // straight from getCheckedRadioButtonId.
                actionBtn.setId(category.id);

                if (filterCurrent == category.id)
                    actionBtn.setChecked(true);

                filterGroup.addView(actionBtn);
            }
        }

        return b;
    }
}
