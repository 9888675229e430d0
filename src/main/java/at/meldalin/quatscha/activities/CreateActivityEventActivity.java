package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.CreateActivityEventFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Creates an activity event, or edits the one in a.c.event (a.c.edraft, a.c.ecat). Hosts
 * CreateActivityEventFragment, which receives this activity's intent extras.
 */
public class CreateActivityEventActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new CreateActivityEventFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        if (getIntent().hasExtra("a.c.event")) {
            setActionBarTitleRes(R.string.createactivityevent_edit);
        } else {
            setActionBarTitleRes(R.string.activityevent_create);
        }
    }
}
