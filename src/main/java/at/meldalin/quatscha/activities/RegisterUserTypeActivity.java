/*
 * Hosts RegisterUserTypeFragment, passing it the intent extras, for either registration or filling
 * in a profile. The fillprof extra chooses the title and the tracking category, fillusertype or
 * fillusertype_reg, used for the show, back and close events.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.RegisterUserTypeFragment;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class RegisterUserTypeActivity extends BaseActivity {

	/**
	 * Read once in onCreate; the key and menu handlers use it to pick the tracking category.
	 */
	private boolean fillProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		rightDrawerDisabled = true;
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			Fragment fragment = new RegisterUserTypeFragment();
			fragment.setArguments(getIntent().getExtras());
			showContentFragment(fragment);
		}

		fillProfile = getIntent().getBooleanExtra("a.c.fillprof", false);
		if(fillProfile) {
			setActionBarTitleRes(R.string.fillprofile_title);
			QuatschaApp.trackEvent("fillusertype", "show", "", 0);
		} else {
			setActionBarTitleRes(R.string.welcome_register);
			QuatschaApp.trackEvent("fillusertype_reg", "show", "", 0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Only the back key is tracked, and every key still goes on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(fillProfile) {
				QuatschaApp.trackEvent("fillusertype", "back", "", 0);
			} else {
				QuatschaApp.trackEvent("fillusertype_reg", "back", "", 0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the screen and returns true, so the menu event stops here.
		if(item.getItemId() == android.R.id.home) {
			finish();
			if(fillProfile) {
				QuatschaApp.trackEvent("fillusertype", "close", "", 0);
			} else {
				QuatschaApp.trackEvent("fillusertype_reg", "close", "", 0);
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
