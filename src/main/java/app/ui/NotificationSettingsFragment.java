/*
 * Acts as a hub for notification settings. Two rows post a ShowFragmentEvent on the default
 * EventBus to open the mobile or the email notification settings. On every resume the email row's
 * summary is rebuilt from default shared preferences. The primary address wins when it is
 * non-empty and selected, then the alternative address under the same test, and otherwise an
 * empty-state text is shown.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ActionPreferenceView;
import app.base.BaseFragment;
import de.greenrobot.event.EventBus;
import app.events.ShowFragmentEvent;

public class NotificationSettingsFragment extends BaseFragment {

	/**
	 * Kept as a field so onResume can refresh its summary; it is assigned in onCreateView, which
	 * runs before onResume.
	 */
	private ActionPreferenceView emailNotifPreference;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_notificationsettings, container, false);
		
		rootView.findViewById(R.id.settings_mobilenotif).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(MobileNotificationSettingsFragment.class));
			}
		});
		emailNotifPreference = (ActionPreferenceView)rootView.findViewById(R.id.settings_emailnotif);
		emailNotifPreference.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(EmailNotificationSettingsFragment.class));
			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Uses the application context, so the preferences read do not depend on this fragment's
		// attachment.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
		String primaryMail = sp.getString("pref_primaryemail", "");
		boolean primarySelected = sp.getBoolean("pref_primaryselected", false);
		
		// Both conditions must hold: an empty primary address with the selected flag true still
		// falls through to the alternative address.
		if( !TextUtils.isEmpty(primaryMail) && primarySelected ) {
			emailNotifPreference.setSummaryText(getString(R.string.settings_notifications_email_desc, 
					primaryMail));
		}
		else {
			String altMail = sp.getString("pref_altemail", "");
			boolean altSelected = sp.getBoolean("pref_altselected", false);
			if( !TextUtils.isEmpty(altMail) && altSelected ) {
				emailNotifPreference.setSummaryText(getString(R.string.settings_notifications_email_desc, 
						altMail));
			}
			else {
				// Also reached when addresses are stored but neither one is marked selected.
				emailNotifPreference.setSummaryText(getString(R.string.settings_notifications_email_desc_empty));
			}
		}
	}
}
