/*
 * Shows editable profile sections for the session user, either the single group named by the
 * "a.c.up_group_id" argument or every section from getSectionsFor(1). The fragment is registered
 * on the default event bus from onCreate to onDestroy, and onCreateView resolves the group. Each
 * onResume rebuilds the list. Edits arriving as AttributeChangedEvent are not sent here; they are
 * stored as overrides on the session user, and EditProfileFragment.onResume later sends them.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.SeeBelowView;

import app.billing.SessionManager;
import app.model.Category;

import app.events.AttributeChangedEvent;

import app.base.BaseFragment;

import java.util.List;

public class EditOwnProfileInfoFragment extends BaseFragment {
    private LinearLayout contentList;
    /**
     * A null group means "show all sections" in populateInfo.
     */
    private Category group;

    /**
     * Rebuilds the whole list: a SeeBelowView header first, then section views for the user, so
     * the header is always child 0.
     */
    private void populateInfo() {
        // Clearing first keeps repeated resumes from stacking duplicate views.
        contentList.removeAllViews();
        FragmentActivity context = getActivity();
        SeeBelowView sb = new SeeBelowView(context);
        sb.setText(R.string.profile_editinfo);
        sb.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        contentList.addView(sb);

        List<Category> sections = ProfileSectionViews.getSectionsFor(1);

        // The group argument wins over the section list. If the group is null and getSectionsFor
        // returns null, only the header remains.
        if (group != null) {
            ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, group, SessionManager.getInstance().getUser(), 2, null, 1, false, false, false);
        } else if ((sections != null)) {
            for (Category c : sections) {
                ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, c, SessionManager.getInstance().getUser(), 2, null, 1, false, false, false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_editprofileinfo, container, false);
        contentList = (LinearLayout) view.findViewById(R.id.editinfo_contentlist);
        // getArguments() must be non-null here. A null result from findSection makes populateInfo
        // fall back to all sections.
        group = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * The value becomes an override on the session user, not a stored attribute, so it stays
     * pending until the edit screen sends it.
     */
    public void onEvent(AttributeChangedEvent e) {
        SessionManager.getInstance().getUser().putOverride(e.attributeId, e.value);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume makes the views reflect the user's current values after
        // returning from a dialog or another screen.
        populateInfo();
    }
}
