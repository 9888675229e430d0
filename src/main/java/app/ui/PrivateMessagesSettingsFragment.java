/*
 * Inflates the private message settings screen and wires the summary of its search-profile-filter
 * switch. Tapping the summary opens edit-profile subpage 5 through UiHelper, using the hosting
 * activity.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.SwitchPreferenceView;

import app.util.UiHelper;
import app.base.BaseFragment;

public class PrivateMessagesSettingsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.fragment_privatemessagessettings, container, false);
        SwitchPreferenceView pref=(SwitchPreferenceView)root.findViewById(R.id.settings_searchprofilefilter);
        pref.setSummaryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.openEditProfileSubpage(getActivity(),5);
            }
        });
        return root;
    }
}
