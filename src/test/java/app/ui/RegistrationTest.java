/*
 * These tests check registration from the Welcome screen. openRegistrationForm enters an e-mail
 * and matching passwords and waits for the nick field. sendRegistrationForm fills in the remaining
 * fields and sends the form without a picture. The tests then check the server's account records
 * and logins, including device accounts from Google and Facebook, nick and e-mail conflicts, and
 * an empty nick.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import testsupport.AppTest;

/** A new account: e-mail and password, the registration form with its nick, the user type, the consents, Home. */
public class RegistrationTest extends AppTest {

	/** From Welcome's register button to the registration form, the e-mail unknown to the server. */
	private void openRegistrationForm(String email) {
		launch();
		click(R.id.welcome_register);
		follow(CredentialsNDActivity.class);
		type(R.id.cred_email, email);
		type(R.id.cred_password, "pw1");
		type(R.id.cred_password2, "pw1");
		// The same action button submits the credentials here and the full form later.
		click(R.id.cred_email_action);
		waitFor("registration form", () -> shown(R.id.cred_nickname));
	}

	/** Fills the form (birthday through its date picker) and sends it, without a picture. */
	private void sendRegistrationForm(String nick) {
		type(R.id.cred_nickname, nick);
		click(R.id.cred_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 4 is May; the server later stores birthYear 1990.
		picker.updateDate(1990, 4, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) view(R.id.cred_sex)).setSelection(1);
		((Spinner) view(R.id.cred_sexualorientation)).setSelection(1);
		// The location list comes from the server, so the wait is for its 3 entries; index 2 is
		// expected to become locationId 2.
		waitFor("locations of the server", () -> ((Spinner) view(R.id.cred_location)).getCount() == 3);
		((Spinner) view(R.id.cred_location)).setSelection(2);
		((CheckBox) view(R.id.cred_agb_checkbox)).setChecked(true);
		click(R.id.cred_email_action);
		// no picture: go on without one
		((AlertDialog) dialog("nopic")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void newAccountRegistersChoosesNickAndUserTypeAcceptsConsentsAndReachesHome() {
		openRegistrationForm("neo@example.org");
		sendRegistrationForm("neo");
		follow(RegisterUserTypeActivity.class);
		Account neo = server.state.byNick("neo");
		assertEquals("neo@example.org", neo.email);
		assertEquals(2, neo.locationId);
		assertEquals(1990, neo.birthYear);
		// Registration must end with a login of the new account on the server.
		waitFor("logged in", () -> server.state.logins().contains(neo.id));
		click(R.id.putc_type2);
		click(R.id.registerut_send);
		follow(HomeActivity.class);
		waitFor("user type stored", () -> neo.userType != 0);

		Dialog privacy = dialog("privacy");
		LinearLayout boxes = privacy.findViewById(R.id.privacy_checkbox_list);
		// Ticks every CheckBox in the consent list and skips other child views.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			if (boxes.getChildAt(i) instanceof CheckBox) {
				((CheckBox) boxes.getChildAt(i)).setChecked(true);
			}
		}
		ViewGroup text = privacy.findViewById(R.id.privacy_scrollview);
		text.scrollTo(0, text.getChildAt(0).getBottom()); // read to the end
		privacy.findViewById(R.id.privacy_accept).performClick();
		// Accepting is expected to store the consents in neo's settings on the server.
		waitFor("consents stored", () -> Boolean.TRUE.equals(neo.settings.get("consents")));
	}

	@Test
	public void nickOfAnotherAccountShowsTheServersMessageAndASecondNickFinishesTheRegistration() {
		Account anna = account("anna");
		openRegistrationForm("max@example.org");
		sendRegistrationForm("anna");
		// The notice text comes from the server, and anna still owns the nick.
		assertEquals("The nick anna is not available.", waitForNotice());
		assertEquals(anna, server.state.byNick("anna"));
		// the form stays open: the account of the first try goes on with the second nick
		sendRegistrationForm("max");
		follow(RegisterUserTypeActivity.class);
		assertEquals("max@example.org", server.state.byNick("max").email);
	}

	@Test
	public void emailRegisteredMeanwhileShowsItsMessageAndTheProgressCloses() {
		openRegistrationForm("max@example.org");
		account("max"); // the same e-mail registers elsewhere, with another password
		sendRegistrationForm("maxi");
		assertEquals(current.getString(R.string.register_newexistinguser), waitForNotice());
		// The progress dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Welcome's sign-in button, the form's Google button, and the sign-in screen's answer handed back to the form. */
	private void signInWithGoogle() {
		launch();
		click(R.id.welcome_signin);
		Activity form = follow(CredentialsNDActivity.class);
		click(R.id.cred_google);
		// The sign-in screen's result is handed back to the form that started it.
		returnResult(follow(SignInHubActivity.class), form);
	}

	@Test
	public void googleAccountOfTheDeviceRegistersAndItsNextGoogleSignInLogsTheSameAccountIn() {
		// The device account of type com.google is what the sign-in uses.
		shadowOf(AccountManager.get(app())).addAccount(new android.accounts.Account("gina@example.org", "com.google"));
		signInWithGoogle();
		waitFor("registration form", () -> shown(R.id.cred_nickname));
		sendRegistrationForm("gina");
		follow(RegisterUserTypeActivity.class);
		Account gina = server.state.byNick("gina");
		assertEquals("gina@example.org", gina.email);
		// The account is also found by its external id, which the second sign-in relies on.
		assertEquals(gina, server.state.byExternalId(gina.externalId));
		waitFor("logged in", () -> server.state.logins().contains(gina.id));

		// the stored account reset ("That is not me"): Google signs the same account in again
		closeApp();
		launch();
		// This clears the stored account before the app is closed again.
		click(R.id.welcome_notme);
		closeApp();
		signInWithGoogle();
		follow(WelcomeActivity.class);
		click(R.id.welcome_next);
		follow(HomeActivity.class);
		waitFor("second login", () -> server.state.logins().size() == 2);
		// The second of the two logins must be the same account.
		assertEquals(gina.id, (int) server.state.logins().get(1));
	}

	@Test
	public void facebookAccountOfTheDeviceReachesTheRegistrationForm() {
		shadowOf(AccountManager.get(app())).addAccount(new android.accounts.Account("fred@example.org", "com.facebook.auth.login"));
		launch();
		click(R.id.welcome_signin);
		follow(CredentialsNDActivity.class);
		click(R.id.cred_facebook);
		waitFor("registration form", () -> shown(R.id.cred_nickname));
		// Message 15132 must have reached the server.
		assertTrue(server.state.received().contains(15132));
	}

	@Test
	public void emptyNickShowsTheFormsMessage() {
		openRegistrationForm("eve@example.org");
		// A nick of a single space counts as empty.
		type(R.id.cred_nickname, " ");
		click(R.id.cred_email_action);
		assertEquals(current.getString(R.string.register_nonickname), waitForNotice());
		// The form is stopped before the server, so no account exists for the e-mail.
		assertTrue(server.state.byEmail("eve@example.org") == null);
	}
}
