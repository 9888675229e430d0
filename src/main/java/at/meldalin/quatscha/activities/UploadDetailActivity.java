package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UploadDetailFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Describes and uploads the chosen media (a.c.ucontent, a.c.album). Hosts UploadDetailFragment, which receives this activity's intent extras.
 */
public class UploadDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new UploadDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.upload_popup_title);
    }
}
