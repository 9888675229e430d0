package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.billing.Logger;
import app.events.OpenFragmentEvent;
import app.ui.EditProfileFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Edits the own profile (a.c.opensubpage). Hosts EditProfileFragment, which receives this
 * activity's intent extras, and shows the sub pages it asks for with OpenFragmentEvent on the
 * back stack.
 */
public class EditProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new EditProfileFragment();
            // The fragment reads a.c.opensubpage without a null check on its arguments.
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args != null ? args : new Bundle());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.slidingmenu_profile);
    }

    /**
     * The sub page gets the key of the category to edit as a.c.up_group_id.
     */
    public void onEventMainThread(OpenFragmentEvent event) {
        try {
            Fragment fragment = (Fragment) event.fragmentClass.getDeclaredConstructor().newInstance();
            Bundle args = new Bundle();
            args.putString("a.c.up_group_id", event.category != null ? event.category.getKey() : null);
            fragment.setArguments(args);
            showSubPage(fragment);
        } catch (Exception e) {
            Logger.logError("editprofile subpage", e);
        }
    }
}
