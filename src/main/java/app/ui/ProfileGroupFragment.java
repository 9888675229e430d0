/*
 * Shows one profile group, or all sections from getSectionsFor(2), for the session user together
 * with a UserSearch taken from the arguments. It reuses the user-type layout and its content list.
 * onCreateView reads both arguments, and each onResume rebuilds the list. onEvent stores a changed
 * attribute as an override on the session user.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.SessionManager;
import app.model.Category;

import app.events.AttributeChangedEvent;

import app.base.BaseFragment;

import java.util.List;

public class ProfileGroupFragment extends BaseFragment {
    private LinearLayout contentList;
    /**
     * A null group makes populateGroup show every section.
     */
    Category group;
    UserSearch userSearch;

    /**
     * Clears and refills the list. It passes 3 and userSearch where the edit fragments pass 2 and
     * null.
     */
    private void populateGroup() {
        contentList.removeAllViews();
        List<Category> sections = ProfileSectionViews.getSectionsFor(2);

        if (group != null) {
            ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, group, SessionManager.getInstance().getUser(), 3, userSearch, 2, false, false, false);
        } else {
            for (Category c : sections) {
                ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, c, SessionManager.getInstance().getUser(), 3, userSearch, 2, false, false, false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same layout and content list id as EditProfileUserTypeFragment.
        View view = inflater.inflate(R.layout.fragment_editprofileusertype, container, false);
        contentList = (LinearLayout) view.findViewById(R.id.editusertype_contentlist);
        group = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));
        // A missing "a.c.usersearch" argument gives null, which is passed on unchanged to the
        // section views.
        userSearch = ((UserSearch) getArguments().getParcelable("a.c.usersearch"));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The value becomes an override on the session user, not a stored attribute.
     */
    public void onEvent(AttributeChangedEvent e) {
        SessionManager.getInstance().getUser().putOverride(e.attributeId, e.value);
    }

    @Override
    public void onResume() {
        super.onResume();
        populateGroup();
    }
}
