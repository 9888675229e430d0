package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.FakeCheckFinalFragment;
import app.ui.FakeCheckFragment;
import app.util.MediaCapture;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Verification photo. FakeCheckFragment explains it and lets the user take a picture (1231) or
 * pick one from the gallery (1232); the chosen picture then goes to FakeCheckFinalFragment.
 */
public class FakeCheckActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new FakeCheckFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.editprofile_fakecheck_title1);
    }

    public void takePicture() {
        MediaCapture.startImageCapture(this, 1231);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // startImageCapture asks for the storage permissions under the capture's request code
        // and starts nothing; once they are granted it is tried again.
        if (requestCode == 1231 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        ContentObject content = null;
        if (requestCode == 1231) {
            content = MediaCapture.createContentObject(this);
        } else if (requestCode == 1232 && data != null) {
            content = data.getParcelableExtra("a.c.content");
        }
        if (content != null) {
            Fragment fragment = new FakeCheckFinalFragment();
            Bundle args = new Bundle();
            args.putParcelable("a.c.content", content);
            fragment.setArguments(args);
            showContentFragment(fragment);
        }
    }
}
