/*
 * Builds the profile sections of a user into one LinearLayout, with the layout depending on the
 * server mode held by the session. refreshContent clears the container, adds a mode-specific
 * header view, picks a context number and then adds section views. It uses either the single group
 * named by the "a.c.up_group_id" argument or every section ProfileSectionViews gives for that
 * context. newInstance does not set that key, so instances made through it pass null to
 * findSection.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ProfileInterestsView;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;

import app.billing.Logger;
import app.billing.SessionManager;
import app.model.Category;

import java.util.List;

public class ProfileUserTypeFragment extends BaseProfileFragment {

    private LinearLayout container;
    private Category groups;


    public static ProfileUserTypeFragment newInstance(int userId, int minheight, int position) {
        ProfileUserTypeFragment f = new ProfileUserTypeFragment();
        Bundle b = new Bundle();
        b.putInt("a.c.user_id", userId);
        b.putInt("a.c.minheight", minheight);
        b.putInt("a.c.position", position);
        f.setArguments(b);
        return f;
    }

    public ProfileUserTypeFragment() {
        // Required empty public constructor
    }


    @Override
    protected void refreshContent() {
        // A loaded profile without attributes is skipped and the old views stay.
        if (user != null && user.getAttributes() == null) {
            return;
        } else {
            int mode = SessionManager.getInstance().getServerMode();
            container.removeAllViews();
            List<Category> editableSections = null;
            // The default of 16 applies to mode 1, mode 2 and any mode the switch does not list.
            // Only modes 3 and 4 change it, to 2.
            int context = 16;
            boolean isMyOwnProfile = false;

            switch (mode) {
                case 3:
                case 4:
                    ProfileUserTypeChooserView chooserView = new ProfileUserTypeChooserView(getActivity());
                    chooserView.init(getActivity(), false, user);
                    container.addView(chooserView);
                    context = 2;
                    break;
                case 1:
                    context = 16;
                    // The interests view is added only when a session user exists and differs from
                    // the user being shown.
                    if(SessionManager.getInstance().getUser()!= null && user.getUserId()!= SessionManager.getInstance().getUser().getUserId()){
                        ProfileInterestsView isuserview = new ProfileInterestsView(getActivity(),user,false);
                        container.addView(isuserview);
                    }
                    isMyOwnProfile = true;

                    break;
                case 2:
                    break;

            }

            // Always computed, but used only when no single group was found.
            editableSections = ProfileSectionViews.getSectionsFor(context);

            if (groups != null) {
                // A found group takes precedence: only that one section is added instead of every
                // editable section.
                ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), container, groups, user, 1, null, context, false, false, isMyOwnProfile);
            } else if (editableSections != null) {
                for (Category category : editableSections) {
                    ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), container, category, user, 1, null, context, false,false, isMyOwnProfile);
                }
            } else {
                Logger.logInfo("GROUPS IS NULL !!!!!!!!!!!!!!!!!!!!");
            }

            // Reported after all views are added, so the posted height includes them.
            reportHeight();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parameter named container hides the field, so "this." is needed. The inflated root
        // is itself the LinearLayout that refreshContent fills.
        this.container = (LinearLayout) inflater.inflate(R.layout.fragment_profileusertype, container, false);

        groups = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));

        // -1 marks a missing argument and leaves the layout's own minimum height.
        int minheight = getArguments().getInt("a.c.minheight", -1);
        if (minheight != -1) {
            this.container.setMinimumHeight(minheight);
        }
        userId = getArguments().getInt("a.c.user_id", -1);

        return this.container;
    }

}
