/*
 * Hosts PrivateMessageFragment in a window without a background, passes it the intent's extras as
 * its arguments, and sets the private message title.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import at.meldalin.quatscha.erotiknd.R;
import app.ui.PrivateMessageFragment;
import network.ResponseEvent;

public class PrivateMessageDialogActivity extends BaseActivity {

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
    }

    /**
     * Up-navigation target: HomeActivity with a homepos extra of 5.
     */
    @Override
    public Intent getHomeIntent() {
        Intent intent = new Intent(this,HomeActivity.class);
        intent.putExtra("a.c.homepos", 5);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so it already holds its value when the base class's onCreate
        // runs.
        noWindowBackground = true;
		super.onCreate(savedInstanceState);

		setActionBarTitleRes(R.string.privatemessage_title);

		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			Fragment fragment = new PrivateMessageFragment();
			fragment.setArguments(getIntent().getExtras());

			showContentFragment(fragment);
		}
	}

}
