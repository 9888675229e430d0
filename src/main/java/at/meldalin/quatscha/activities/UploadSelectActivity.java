package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UploadSelectFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Chooses how to add media to an album (a.c.album). Hosts UploadSelectFragment, which receives this activity's intent extras.
 */
public class UploadSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new UploadSelectFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.upload_popup_title);
    }
}
