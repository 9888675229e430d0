package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.EditProfileInfoFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Edits one group of the search (a.c.up_group_id) on the search handed over in a.c.usersearch,
 * and hands the edited search back under the same key when it closes.
 */
public class SearchProfileGroupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new EditProfileInfoFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.searchprofile_title);
    }

    @Override
    public void finish() {
        // The fragment's views edit the search object held in its arguments, so that object is
        // the result, whether the screen is left by Back or by Up.
        Fragment fragment = getContentFragment();
        if (fragment != null && fragment.getArguments() != null) {
            Parcelable search = fragment.getArguments().getParcelable("a.c.usersearch");
            Intent data = new Intent();
            data.putExtra("a.c.usersearch", search);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
