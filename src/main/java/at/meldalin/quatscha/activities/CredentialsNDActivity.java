package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.CredentialsFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Sign-in and registration (a.c.server, a.c.credtype, a.c.regdata). Hosts CredentialsFragment,
 * which receives this activity's intent extras and sets the result for WelcomeFragment.
 */
public class CredentialsNDActivity extends BaseActivity {

    /**
     * The form that waits for activity results started from this activity (the external sign-in
     * flows); null when none does.
     */
    private Fragment fragment;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment credentials = new CredentialsFragment();
            credentials.setArguments(getIntent().getExtras());
            showContentFragment(credentials);
        }
        // Type 4 signs in an existing member, the others register.
        if (getIntent().getIntExtra("a.c.credtype", -1) == 4) {
            setActionBarTitleRes(R.string.welcome_signin);
        } else {
            setActionBarTitleRes(R.string.welcome_register);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests a fragment started itself carry its index in the upper bits and
        // reach it through super; the others are handed to the waiting form.
        if (fragment != null && (requestCode & 0xffff0000) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
