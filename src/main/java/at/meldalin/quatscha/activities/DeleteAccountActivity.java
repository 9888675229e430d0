package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.DeleteAccountFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Deletes the account. Hosts DeleteAccountFragment, which receives this activity's intent extras.
 */
public class DeleteAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new DeleteAccountFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.myaccount_deleteaccount_title);
    }
}
