package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.ChatRoomOptionsFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Options of a chat room (a.c.room_id). Hosts ChatRoomOptionsFragment, which receives this activity's intent extras.
 */
public class ChatRoomOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new ChatRoomOptionsFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);
        }
        setActionBarTitleRes(R.string.chatroom_title);
    }
}
