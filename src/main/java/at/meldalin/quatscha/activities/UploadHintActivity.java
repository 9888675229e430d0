package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.UploadHintFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Upload hints shown before the upload choice (a.c.album). Hosts UploadHintFragment, which receives this activity's intent extras.
 */
public class UploadHintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new UploadHintFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.upload_popup_title);
    }
}
