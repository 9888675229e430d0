package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UserSelectFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Picks users for a new message or group, or to invite into a group, room or event (a.c.userselecttype, a.c.group_id, a.c.room_id, a.c.event_id). Hosts UserSelectFragment, which receives this activity's intent extras.
 */
public class UserSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new UserSelectFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.userselect_newmessage);
    }
}
