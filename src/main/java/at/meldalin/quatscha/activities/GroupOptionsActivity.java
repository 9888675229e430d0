package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.GroupOptionsFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Options of a group chat (a.c.group_id). Hosts GroupOptionsFragment, which receives this activity's intent extras.
 */
public class GroupOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new GroupOptionsFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.menu_messages);
    }
}
