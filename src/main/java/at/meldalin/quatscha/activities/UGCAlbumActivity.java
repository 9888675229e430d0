package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.model.ResponseBody;
import app.ui.AlbumFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * One album of a user (a.c.album, a.c.user_id). Hosts AlbumFragment, which receives this
 * activity's intent extras. The album's name is the title.
 */
public class UGCAlbumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new AlbumFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        ResponseBody album = (ResponseBody) getIntent().getSerializableExtra("a.c.album");
        if (album != null && !TextUtils.isEmpty(album.message)) {
            setActionBarTitle(album.message);
        } else {
            setActionBarTitleRes(R.string.menu_media);
        }
    }
}
