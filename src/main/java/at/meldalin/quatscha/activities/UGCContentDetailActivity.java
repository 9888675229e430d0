package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UgcContentDetailFragment;

/**
 * Pictures and videos of a list with their likes and comments (a.c.List, a.c.lindex,
 * a.c.showcomments, a.c.showlikes, a.c.openkb, a.c.list_param). Hosts UgcContentDetailFragment,
 * which receives this activity's intent extras; a.c.lname is the title.
 */
public class UGCContentDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new UgcContentDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitle(getIntent().getStringExtra("a.c.lname"));
    }
}
