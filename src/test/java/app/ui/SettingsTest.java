/*
 * Tests of the settings screens, driven through the app's own UI against the in-process server.
 * Each test signs an account in, opens settings from the left drawer and checks what the server
 * side (SettingsHandlers or the Account) holds after the app saves. Several checks depend on
 * changes reaching the server only when the settings activity is left. The tests trigger that by
 * following the private-message filter's summary into the profile edit screen. The privacy
 * consents dialog, nick and password changes, account deletion and a backup and restore of the
 * login method are covered as well.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.backup.BackupDataOutput;
import android.content.DialogInterface;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import at.meldalin.quatscha.ChatBackupAgent;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.MyAccountSaveView;
import at.meldalin.quatscha.views.SwipeStatusView;
import at.meldalin.quatscha.views.SwitchNDView;
import stubserver.Account;
import stubserver.SettingsHandlers;
import testsupport.AppTest;

/** Settings: the account's settings read from the server, their pages, and changes saved back. */
public class SettingsTest extends AppTest {

	/**
	 * Clicking the drawer entry waits until the default preferences hold pref_pmsearchfilter,
	 * taken here as the sign that the server's settings arrived. Without that wait, the pages
	 * could open on default values.
	 */
	private SettingsActivity openSettings(Account a) {
		signIn(a);
		waitFor("settings fetched", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains("pref_pmsearchfilter"));
		view(R.id.leftdrawer_settings).performClick();
		return follow(SettingsActivity.class);
	}

	/**
	 * Returns the fragment now in content_frame, or null if there is none. The sub-pages are told
	 * apart only by this fragment's class.
	 */
	private Fragment page() {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void privateMessageSettingIsReadFromTheServerAndAChangeIsSavedOnLeaving() {
		Account anna = account("anna");
		// The server starts with the filter on, so the switch must show RIGHT. The click below
		// turns it off, and the test then waits for the server value to become false.
		SettingsHandlers.of(anna).pmSearchFilter = true;
		openSettings(anna);
		click(R.id.settings_privatemessages);
		waitFor("private-message settings", () -> shown(R.id.settings_searchprofilefilter));
		SwitchNDView filter = view(R.id.settings_searchprofilefilter).findViewById(R.id.pref_switch);
		assertEquals(SwipeStatusView.Status.RIGHT, filter.getStatus());
		view(R.id.settings_searchprofilefilter).performClick();
		// the filter's summary leads to the profile's search page; leaving the settings saves the change
		view(R.id.settings_searchprofilefilter).findViewById(R.id.pref_summary).performClick();
		// Following into EditProfileActivity is what leaves the settings and saves the change, so
		// the server flag is only polled after it.
		follow(EditProfileActivity.class);
		waitFor("change saved", () -> !SettingsHandlers.of(anna).pmSearchFilter);
	}

	@Test
	public void eachSettingsPageOpensAndSystemActionsWork() {
		Account anna = account("anna");
		// Starting with false on the server lets the primary-address click on the e-mail page show
		// up as true at the end.
		SettingsHandlers.of(anna).primarySelected = false;
		openSettings(anna);
		click(R.id.settings_common);
		click(R.id.settings_tips);
		assertEquals(app().getString(R.string.settings_tips_reset_toast), waitForNotice());
		// waitForNotice returns as soon as any notice is visible. Waiting for this one to hide
		// makes the later cache check read its own notice, not this stale one.
		waitFor("notice hidden", () -> notice() == null);
		current.onBackPressed();

		click(R.id.settings_notifications);
		click(R.id.settings_mobilenotif);
		waitFor("mobile page", () -> page() instanceof MobileNotificationSettingsFragment);
		current.onBackPressed();
		click(R.id.settings_emailnotif);
		waitFor("e-mail page", () -> page() instanceof EmailNotificationSettingsFragment);
		view(R.id.emailsetting_primaryselect).performClick();
		// Two backs are needed: from the e-mail page to the notifications page, then to the main
		// list.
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
		// The opt-out and the primary address were changed on different pages, and both must reach
		// the server from the single leave above.
		waitFor("opt-out saved", () -> SettingsHandlers.of(anna).statsDisabled);
		waitFor("primary address saved", () -> SettingsHandlers.of(anna).primarySelected);
	}

	@Test
	public void privacyConsentsFromSettingsShowTheGivenOnesWarnWhenARequiredOneIsDeclinedAndAreSaved() {
		Account anna = account("anna");
		openSettings(anna);
		click(R.id.settings_privacy);
		Dialog privacy = dialog("privacy");
		ViewGroup text = privacy.findViewById(R.id.privacy_scrollview);
		// Scrolls the text by the height of its only child, which brings it to its end before any
		// accept click.
		text.scrollTo(0, text.getChildAt(0).getHeight());
		ViewGroup boxes = privacy.findViewById(R.id.privacy_checkbox_list);
		List<CheckBox> given = new ArrayList<CheckBox>();
		// Only CheckBox children are collected, and other views in the list are skipped. Their
		// order is the layout order, so index 0 is the first box shown.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			if (boxes.getChildAt(i) instanceof CheckBox) {
				given.add((CheckBox) boxes.getChildAt(i));
			}
		}
		// account() sets consents to true, so exactly 2 boxes come checked.
		assertEquals(2, given.stream().filter(CheckBox::isChecked).count());
		given.get(0).setChecked(false);
		privacy.findViewById(R.id.privacy_accept).performClick();
		// With a required box cleared, accepting only shows a toast, not an in-app notice.
		assertEquals(app().getString(R.string.privacy_accept_all), ShadowToast.getTextOfLatestToast());
		given.get(0).setChecked(true);
		// Setting the server value to false first means the final check proves that this accept
		// wrote true.
		anna.settings.put("consents", false);
		privacy.findViewById(R.id.privacy_accept).performClick();
		assertEquals(app().getString(R.string.privacy_saved_successful), waitForNotice());
		assertEquals(Boolean.TRUE, anna.settings.get("consents"));
	}

	@Test
	public void myAccountChangesNickAndPasswordAndShowsWhatIsWrong() {
		Account anna = account("anna");
		// The second account exists only so that its nick is taken, which gives the first save the
		// server's not-available message.
		account("bert");
		openSettings(anna);
		click(R.id.settings_myaccount);
		type(R.id.myaccount_nickname, "bert");
		saveAccount();
		assertEquals("The nick bert is not available.", waitForNotice());
		// Each step waits for the notice to hide, so the next waitForNotice cannot return the
		// previous text.
		waitFor("notice hidden", () -> notice() == null);

		type(R.id.myaccount_nickname, "annabel");
		type(R.id.myaccount_password, "new secret");
		// The mismatch is reported through register_passwordnotequal; the last check confirms the
		// e-mail did not change.
		type(R.id.myaccount_password2, "other");
		saveAccount();
		assertEquals(app().getString(R.string.register_passwordnotequal), waitForNotice());
		waitFor("notice hidden", () -> notice() == null);

		type(R.id.myaccount_password2, "new secret");
		saveAccount();
		assertEquals(app().getString(R.string.changelogindata_success), waitForNotice());
		assertEquals("annabel", anna.nick);
		assertEquals("new secret", anna.password);
		assertEquals("anna@example.org", anna.email);
	}

	@Test
	public void deletingTheAccountShowsTheServersTextAndReturnsToWelcome() {
		Account anna = account("anna");
		openSettings(anna);
		click(R.id.settings_myaccount);
		click(R.id.myaccount_deleteaccount);
		DeleteAccountActivity delete = follow(DeleteAccountActivity.class);
		// the confirmation shows the server's text once its answer is handled
		Fragment screen = delete.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DeleteAccountFragment).findFirst().get();
		// checkoutMessage is private, so it is read by reflection. While it is still empty, the
		// server's answer has not been handled yet.
		waitFor("deletion text", () -> !"".equals(ReflectionHelpers.getField(screen, "checkoutMessage")));
		click(R.id.deleteaccount_delete);
		AlertDialog confirm = (AlertDialog) dialog("");
		// The confirmation text must begin with the account's nick.
		assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("Delete the account anna?"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(WelcomeActivity.class);
		// The server no longer knows the account's id.
		assertNull(server.state.byId(anna.id));
	}

	@Test
	public void backupAgentSavesAndRestoresTheLoginMethod() throws Exception {
		signIn(account("anna"));
		// -1 is the default for a missing key, so a value above 0 shows that sign-in stored a
		// login method.
		int method = PreferenceManager.getDefaultSharedPreferences(app()).getInt("lome", -1);
		assertTrue(method > 0);
		ChatBackupAgent agent = new ChatBackupAgent();
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// The same state file is handed to both onBackup and onRestore. MODE_CREATE makes it on
		// the first run.
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app().getCacheDir(), "backupstate"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		// A null old state means a first backup. The shadow of the output then keeps every entity
		// that was written.
		agent.onBackup(null, out, state);
		List<BackupDataEntity> saved = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();

		// a new installation gets the backup back
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("lome").commit();
		BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity e : saved) {
			in.addEntity(e);
		}
		// Replays the saved entities in the order they were written, with app version code 1.
		agent.onRestore(in.build(), 1, state);
		assertEquals(method, PreferenceManager.getDefaultSharedPreferences(app()).getInt("lome", -1));
	}

	/** The save button the account page puts in the action bar. */
	private void saveAccount() {
		// The save view sits in the action bar, not in the page's content, so it is searched from
		// the decor view. It appears only after the page is built, hence the wait.
		waitFor("save button", () -> find(current.getWindow().getDecorView(), MyAccountSaveView.class) != null);
		find(current.getWindow().getDecorView(), MyAccountSaveView.class).performClick();
	}

	/**
	 * Depth-first search that checks the view itself first, then its children in order. It returns
	 * the first match, or null if there is none; a view that is not a ViewGroup has no children to
	 * visit.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
