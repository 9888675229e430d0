package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UpgradeFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Premium options, also as a gift for another user (a.c.spf, a.c.user_id, a.c.user_name). Hosts UpgradeFragment, which receives this activity's intent extras.
 */
public class UpgradeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new UpgradeFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.info_vip);
    }
}
