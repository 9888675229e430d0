/*
 * Shows the mobile notification settings layout, and on every resume shows a success hint about
 * notification images when the arguments carry true under "a.c.imgmsg".
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import app.base.BaseFragment;

public class MobileNotificationSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mobilenotificationsettings, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check runs on every resume, so the hint reappears each time the screen comes back.
		if( getArguments() != null && getArguments().containsKey("a.c.imgmsg") && getArguments().getBoolean("a.c.imgmsg") ) {
			InAppNotificationView.InAppNotification.showSuccess(R.string.settings_notificationimages_hint);
		}
	}
}
