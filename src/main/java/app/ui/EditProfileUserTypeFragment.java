/*
 * Lets the session user choose a user type and edit either one group from the "a.c.up_group_id"
 * argument or every section from getSectionsFor(2). populateUserTypes rebuilds the list on each
 * resume and on ProfileRefreshEvent: first a ProfileUserTypeChooserView bound to a new Profile
 * carrying the user's flags, then the section views. A UserTypeEvent records the chosen id and
 * sends the change. An AttributeChangedEvent becomes an override on the session user unless a type
 * is still needed. Registration on the default event bus spans onCreate to onDestroy.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;

import app.billing.SessionManager;
import app.dialogs.MessageDialog;
import app.model.Category;
import app.request.SparseArrayRequest;

import app.events.AttributeChangedEvent;
import app.events.ProfileRefreshEvent;
import app.events.UserTypeEvent;

import app.base.BaseFragment;

import java.util.List;

public class EditProfileUserTypeFragment extends BaseFragment {
    private LinearLayout contentList;
    /**
     * -1 means no type has been picked in this fragment instance. Only a UserTypeEvent changes it,
     * and the attribute check below reads it.
     */
    private int selectedTypeId = -1;
    private Category group;
    private Profile profile;

    /**
     * Clears the list first, so repeated calls replace the chooser and sections instead of adding
     * to them.
     */
    private void populateUserTypes() {
        contentList.removeAllViews();
        FragmentActivity activity = getActivity();
        ProfileUserTypeChooserView util = new ProfileUserTypeChooserView(activity);
        // Only the flags are carried onto a new Profile for the chooser, so the chooser never
        // holds the session user object itself.
        Profile ps = new Profile();
        ps.setFlags((SessionManager.getInstance().getUser().getFlags()));

        util.init(activity, true, ps);
        contentList.addView(util);

        List<Category> sections = ProfileSectionViews.getSectionsFor(2);
        // A found group wins. With no group, a null section list leaves only the chooser.
        if (group != null) {
            ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, group, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
        } else if ((sections != null)) {
            for (Category c : sections) {
                ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, c, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        de.greenrobot.event.EventBus.getDefault().register(this);
        profile = SessionManager.getInstance().getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_editprofileusertype, container, false);
        contentList = (LinearLayout) view.findViewById(R.id.editusertype_contentlist);
        // getArguments() must be non-null here, and a null group means every section is shown.
        group = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    public void onEvent(UserTypeEvent e) {
        selectedTypeId = e.typeId;
        // The chooser shows a copy of the user: the type goes onto the session user and to the
        // server, as the edit screen's mode switch does.
        profile.applyFlagsWithSetting(e.typeId);
        QuatschaApp.getConnectionManager().sendRequest(new SparseArrayRequest(connectionHelper, connectionHelper.newTimedRequestId()));
    }

    /**
     * Delivered on the main thread because it rebuilds views after re-reading the session user.
     */
    public void onEventMainThread(ProfileRefreshEvent e) {
        profile = SessionManager.getInstance().getUser();
        populateUserTypes();
    }

    @Override
    public void onResume() {
        super.onResume();
        populateUserTypes();
    }


    /**
     * An edit is refused only when all three hold: the profile has no type label, the change came
     * from the user, and no type was picked here. The dialog is then shown and the list is rebuilt
     * from stored values. A change with byUser false is stored as an override even without a type.
     */
    public void onEvent(AttributeChangedEvent e) {

        if (!profile.hasTypeLabel() && e.byUser && selectedTypeId == -1) {
            new MessageDialog.MessageDialogBuilder().setTitle(R.string.editprofile_erotiktype_title).setMessageRes(R.string.erotictype_typeneeded).setCancelable(true)
                    .show(getFragmentManager(), "");
            populateUserTypes();
        } else {
            SessionManager.getInstance().getUser().putOverride(e.attributeId, e.value);
        }
    }

}
