/*
 * A single switch that turns one user-type search filter on or off. Its start position comes from
 * the search's saved value, and each permitted click writes a new SelectValue into search.filters.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.UiHelper;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;

public class ProfileUserTypeSearchView extends RelativeLayout {
    SwitchNDView switchView;

    public ProfileUserTypeSearchView(final Context context, String title, final SearchAttribute attribute, final UserSearch search) {
        super(context);

        final View view = LayoutInflater.from(context).inflate(R.layout.view_profileusertypeattribute_search, this);

        ((TextView)view.findViewById(R.id.profileusertype_search_title)).setText(title);

        switchView = (SwitchNDView) view.findViewById(R.id.profileusertype_search_switch);

        final SelectValue value = (SelectValue) attribute.getSearchValue(search);

        // The first word of the saved value sets the switch position.
        switchView.setValue(value.getWord(0));

        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter is written only when freemium feature 6 passes: a switch on the right
                // stores {6}, otherwise {0}. When the check fails, the switch is set back to the
                // word read at construction, not to any value a later click stored.
                if (UiHelper.checkFreemiumFeature(6,
                        context, ((FragmentActivity)context).getSupportFragmentManager())) {
                    final int val = switchView.getStatus() == SwipeStatusView.Status.RIGHT ?
                            6
                            : 0;

                    final SelectValue value = new SelectValue(new int[]{val});

                    search.filters.put(attribute.attributeId, value);
                } else {
                    switchView.setValue(value.getWord(0));
                }
            }
        });
    }
}
