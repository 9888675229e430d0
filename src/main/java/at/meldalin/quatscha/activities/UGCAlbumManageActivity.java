package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.AlbumManageFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Creates an album, or renames one (a.c.album, a.c.containspp). Hosts AlbumManageFragment, which receives this activity's intent extras.
 */
public class UGCAlbumManageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new AlbumManageFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.album_edit_name_title);
    }
}
