package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.SettingsHandlers;
import testsupport.AppTest;

/** Settings: the account's settings read from the server, their pages, and changes saved back. */
public class SettingsTest extends AppTest {

	private SettingsActivity openSettings(Account a) {
		signIn(a);
		waitFor("settings fetched", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains("pref_pmsearchfilter"));
		view(R.id.leftdrawer_settings).performClick();
		return follow(SettingsActivity.class);
	}

	private Fragment page() {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void privateMessageSettingIsReadFromTheServerAndAChangeIsSavedOnLeaving() {
		Account anna = account("anna");
		SettingsHandlers.of(anna).pmSearchFilter = true;
		openSettings(anna);
		click(R.id.settings_privatemessages);
		waitFor("private-message settings", () -> shown(R.id.settings_searchprofilefilter));
		CompoundButton filter = view(R.id.settings_searchprofilefilter).findViewById(R.id.pref_switch);
		assertTrue(filter.isChecked());
		filter.performClick();
		// the filter's summary leads to the profile's search page; leaving the settings saves the change
		view(R.id.settings_searchprofilefilter).findViewById(R.id.pref_summary).performClick();
		follow(EditProfileActivity.class);
		waitFor("change saved", () -> !SettingsHandlers.of(anna).pmSearchFilter);
	}

	@Test
	public void eachSettingsPageOpensAndSystemActionsWork() {
		Account anna = account("anna");
		openSettings(anna);
		click(R.id.settings_common);
		click(R.id.settings_tips);
		assertEquals(app().getString(R.string.settings_tips_reset_toast), waitForNotice());
		current.onBackPressed();

		click(R.id.settings_notifications);
		click(R.id.settings_mobilenotif);
		waitFor("mobile page", () -> page() instanceof MobileNotificationSettingsFragment);
		current.onBackPressed();
		click(R.id.settings_emailnotif);
		waitFor("e-mail page", () -> page() instanceof EmailNotificationSettingsFragment);
		current.onBackPressed();
		current.onBackPressed();

		click(R.id.settings_system);
		click(R.id.settings_clearcache);
		assertEquals(app().getString(R.string.settings_cache_del_toast), waitForNotice());
		click(R.id.settings_language);
		dialog("language");
		// statistics opt-out: saved when the settings are left
		view(R.id.settings_optout).findViewById(R.id.pref_checkbox).performClick();
		current.onBackPressed();
		click(R.id.settings_privatemessages);
		view(R.id.settings_searchprofilefilter).findViewById(R.id.pref_summary).performClick();
		follow(EditProfileActivity.class);
		waitFor("opt-out saved", () -> SettingsHandlers.of(anna).statsDisabled);
	}
}
