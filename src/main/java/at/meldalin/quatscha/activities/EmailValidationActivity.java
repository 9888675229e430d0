package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.EmailValidationFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Validates the e-mail address (a.c.email). Hosts EmailValidationFragment, which receives this activity's intent extras.
 */
public class EmailValidationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new EmailValidationFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.register_email);
    }
}
