package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.CreateRoomFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Creates a chat room. Hosts CreateRoomFragment, which receives this activity's intent extras.
 */
public class CreateChatRoomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new CreateRoomFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.createroom_creategroup);
    }
}
