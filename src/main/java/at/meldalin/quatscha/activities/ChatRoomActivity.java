package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.ChatRoomFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Chat room screen (a.c.room_id). Hosts ChatRoomFragment, which receives this activity's intent extras.
 */
public class ChatRoomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new ChatRoomFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.chatroom_title);
    }
}
