/*
 * Hosts ChooseContentFragment with the intent extras as its arguments, hears about the pick
 * through the listener set in onAttachFragment, and finishes with the picked MediaItem as its
 * result.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.ChooseContentFragment;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Picks one of the user's own uploaded pictures and returns it as a.c.content with RESULT_OK.
 */
public class ChooseUGCContentActivity extends BaseActivity implements ChooseContentFragment.ContentPickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the restored fragment is reconnected by
        // onAttachFragment.
        if (savedInstanceState == null) {
            Fragment fragment = new ChooseContentFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.menu_media);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a fragment the system re-creates.
        if (fragment instanceof ChooseContentFragment) {
            ((ChooseContentFragment) fragment).setContentPickListener(this);
        }
    }

    @Override
    public void onContentPicked(MediaItem item) {
        Intent data = new Intent();
        // putExtra compiles only because MediaItem is a type an Intent accepts, such as Parcelable
        // or Serializable.
        data.putExtra("a.c.content", item);
        // The result is set before finish, so the caller receives it in onActivityResult.
        setResult(RESULT_OK, data);
        finish();
    }
}
