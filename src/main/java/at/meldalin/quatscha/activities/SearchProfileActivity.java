/*
 * Opens PeopleSearchFragment in own-search mode: it passes the intent extras on with a.c.mysearch
 * set to true, and keeps the right drawer disabled.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.PeopleSearchFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Edits the user's own search profile: PeopleSearchFragment with a.c.mysearch set. Saving the
 * search closes the screen.
 */
public class SearchProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new PeopleSearchFragment();
            // The extras may be absent, so a new Bundle takes their place and the putBoolean below
            // never runs on null.
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("a.c.mysearch", true);
            fragment.setArguments(args);
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.searchprofile_title);
    }
}
