package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.base.BaseActivity;
import app.ui.ChooseGalleryFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Picks media from the device's gallery (a.c.chgtype, a.c.album). Type 0 goes on to the upload
 * screen; types 1 and 2 return the picked item as a.c.content with RESULT_OK.
 */
public class ChooseGalleryActivity extends BaseActivity implements ChooseGalleryFragment.OnContentPickedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new ChooseGalleryFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.choosegallery_title);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a fragment the system re-creates.
        if (fragment instanceof ChooseGalleryFragment) {
            ((ChooseGalleryFragment) fragment).setListener(this);
        }
    }

    @Override
    public void onContentPicked(ContentObject item) {
        // the callers read the picked file through its uri (EnterMessageView, UploadSelectFragment)
        if (item.uri == null && item.getSourcePath() != null) {
            item.uri = Uri.fromFile(new File(item.getSourcePath()));
        }
        Intent data = new Intent();
        data.putExtra("a.c.content", item);
        setResult(RESULT_OK, data);
        finish();
    }
}
