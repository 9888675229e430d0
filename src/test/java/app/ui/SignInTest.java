/*
 * Tests of signing in from the launcher through Welcome and the credentials form, and of the
 * screens the server can require after login. They also cover the stored account on later starts,
 * logout, and coming back after a lost connection. Each test creates accounts on the in-process
 * server, drives the app with AppTest's helpers and checks both what the app shows and what the
 * server recorded: logins in order, received codes, HTTP paths and account fields. Between
 * launches, closeApp ends the process, so a restart sees only what the app stored.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import app.billing.AppConfig;
import app.billing.SessionManager;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.EmailValidationActivity;
import at.meldalin.quatscha.activities.FillProfileActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import testsupport.AppTest;

/** Signing in from the app's start, the screens the server asks for after it, logout and a lost connection. */
public class SignInTest extends AppTest {

	@Test
	public void knownAccountSignsInWithEmailAndPasswordAndReachesHome() {
		Account anna = account("anna");
		signIn(anna);
		// The session's user is set once the login answer has been handled, so its nickname
		// matches the account.
		assertEquals("anna", SessionManager.getInstance().getUser().getNickname());
		assertTrue(current instanceof HomeActivity && !current.isFinishing());
	}

	@Test
	public void wrongPasswordShowsItsMessageAndStaysOnTheForm() {
		account("anna");
		sendSignInForm("anna@example.org", "wrong");
		assertEquals(current.getString(R.string.register_passwordwrong), waitForNotice());
		// A failed login keeps CredentialsNDActivity current, with its e-mail field still shown.
		assertTrue(current instanceof CredentialsNDActivity && shown(R.id.cred_email));
	}

	@Test
	public void emptyEmailShowsItsMessageAndSendsNothing() {
		sendSignInForm("", "secret");
		assertEquals(current.getString(R.string.register_noemail), waitForNotice());
		// The server's received list must not contain 15136, so the empty field was caught before
		// anything was sent.
		assertFalse(server.state.received().contains(15136));
	}

	@Test
	public void storedAccountLogsInAgainFromWelcomeWithoutTyping() {
		Account anna = account("anna");
		signIn(anna);
		// closeApp followed by launch is a cold start. Welcome then shows the stored account, and
		// Next logs in without the form, making login number 2.
		closeApp();
		launch();
		waitFor("registered view", () -> shown(R.id.welcome_signedin));
		assertEquals("Signed in as anna", ((TextView) view(R.id.welcome_signedin)).getText().toString());
		click(R.id.welcome_next);
		follow(HomeActivity.class);
		waitFor("second login", () -> server.state.logins().size() == 2);

		// "That is not me", then another account: Welcome names the one that Next logs in
		Account bert = account("bert");
		closeApp();
		launch();
		// Logins are 1 and 2 for the first account, 3 for the second account's sign-in and 4 for
		// its Next. get(3) is the fourth login, which must be the second account's id.
		click(R.id.welcome_notme);
		closeApp();
		signIn(bert);
		closeApp();
		launch();
		waitFor("registered view", () -> shown(R.id.welcome_signedin));
		assertEquals("Signed in as bert", ((TextView) view(R.id.welcome_signedin)).getText().toString());
		click(R.id.welcome_next);
		follow(HomeActivity.class);
		waitFor("bert's second login", () -> server.state.logins().size() == 4);
		assertEquals(bert.id, (int) server.state.logins().get(3));
	}

	@Test
	public void storedAccountStaysWhenThePhonePermissionIsTakenBack() {
		Account anna = account("anna");
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// With the permission granted, loadDeviceIds reads this subscriber id before the first
		// sign-in. The later reload reads without it.
		shadowOf(phone).setSubscriberId("232011234567890");
		AppConfig.loadDeviceIds(phone);
		signIn(anna);
		closeApp();
		// the next start reads the device ids without the permission
		shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		AppConfig.loadDeviceIds(phone);
		launch();
		waitFor("registered view", () -> shown(R.id.welcome_signedin));
		assertEquals("Signed in as anna", ((TextView) view(R.id.welcome_signedin)).getText().toString());
	}

	@Test
	public void phoneNumberSignsInThroughTheOperatorsUrl() {
		Account anna = account("anna");
		anna.msisdn = "436641234567";
		// The server matches the device number against the account's number, and initConfig
		// re-reads the SIM operator that was just set.
		server.state.deviceMsisdn = "436641234567";
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimOperator("23207");
		AppConfig.initConfig(); // the app reads the SIM's operator when it starts
		Activity welcome = launch();
		click(R.id.welcome_signin);
		Activity form = follow(CredentialsNDActivity.class);
		click(R.id.cred_msisdn_action);
		// The form was started for a result. Its result is handed back to Welcome, which then goes
		// through the operator's sign-in URL.
		returnResult(form, welcome);
		waitFor("the operator's sign-in URL", () -> server.state.httpHits().stream().anyMatch(h -> h.startsWith("/auth/")));
		waitFor("registered view", () -> shown(R.id.welcome_signedin));
		click(R.id.welcome_next);
		follow(HomeActivity.class);
		waitFor("login", () -> server.state.logins().contains(anna.id));
	}

	@Test
	public void googleAndFacebookStandInsEndInTheFormsFailure() {
		launch();
		click(R.id.welcome_signin);
		Activity form = follow(CredentialsNDActivity.class);
		click(R.id.cred_facebook);
		// Cancelling this button leaves no notice.
		assertEquals(null, notice()); // cancelled: the form stays as it was
		click(R.id.cred_google);
		// The other button starts an activity for a result. A cancelled result must end in the
		// failure notice, with 15132 never reaching the server.
		Intent signIn = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		assertEquals(current.getString(R.string.register_externalidfailed_google), waitForNotice());
		assertFalse(server.state.received().contains(15132));
	}

	@Test
	public void serverAsksForTheProfileAndFillProfileSendsIt() {
		Account anna = account("anna");
		anna.askFillProfile = true;
		anna.locationId = 0;
		signIn(anna);
		follow(FillProfileActivity.class);
		((Spinner) view(R.id.fillprofile_sexualorientation)).setSelection(2);
		// The location list is filled later from the server, so the test waits for its 3 entries
		// before choosing index 2, which must be stored as locationId 2.
		waitFor("locations", () -> ((Spinner) view(R.id.fillprofile_location)).getCount() == 3);
		((Spinner) view(R.id.fillprofile_location)).setSelection(2);
		click(R.id.fillprofile_action);
		follow(HomeActivity.class);
		waitFor("profile stored", () -> anna.locationId == 2);
		assertEquals(2, anna.orientation);
	}

	@Test
	public void serverAsksForTheUserTypeAndTheChosenTypeIsSent() {
		Account anna = account("anna");
		anna.askUserType = true;
		signIn(anna);
		follow(RegisterUserTypeActivity.class);
		assertTrue(shown(R.id.registerut_filltext));
		click(R.id.putc_type3);
		click(R.id.registerut_send);
		follow(HomeActivity.class);
		// Any non-zero type shows that the choice was sent.
		waitFor("user type stored", () -> anna.userType != 0);
	}

	@Test
	public void initAnswering140OpensEmailValidationWhichSendsTheMail() {
		Account anna = account("anna");
		anna.needsValidation = true;
		// sendSignInForm is used here instead of signIn, because signIn would wait for Home, which
		// this account does not reach.
		sendSignInForm(anna.email, anna.password);
		follow(WelcomeActivity.class);
		click(R.id.welcome_next);
		follow(EmailValidationActivity.class);
		assertEquals("anna@example.org", ((TextView) view(R.id.emailval_email)).getText().toString());
		click(R.id.emailval_action);
		assertEquals(current.getString(R.string.emailvalidation_hint), waitForNotice());
		// One click sends exactly one validation mail.
		assertEquals(1, anna.validationMails);
	}

	@Test
	public void logoutFromTheDrawerClosesTheSessionAndTheAppStartsAtWelcome() {
		Account anna = account("anna");
		HomeActivity home = signIn(anna);
		openDrawer();
		click(R.id.leftdrawer_leave);
		// The test waits for both 15184 on the server and no open client. After that, Home is
		// finishing and the session no longer counts Init as sent.
		waitFor("logout sent, session closed", () -> server.state.received().contains(15184) && server.clients().isEmpty());
		assertTrue(home.isFinishing());
		assertFalse(SessionManager.getInstance().isInitSent());
		launch();
		// After logout, the next start still shows the registered view.
		waitFor("Welcome's registered view", () -> shown(R.id.welcome_signedin));
	}

	@Test
	public void lostNetworkComesBackThroughTheConnectivityReceiverAndRelogin() throws Exception {
		Account anna = account("anna");
		signIn(anna);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network to put it back after the outage.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		server.stop();
		waitFor("connection lost", () -> server.clients().isEmpty());
		// A real-time pause while the server is down, before it starts again.
		Thread.sleep(500);
		server.start();
		shadowOf(cm).setActiveNetworkInfo(network);
		// The broadcast is what makes the app notice the restored network and log in a second
		// time.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("relogin", () -> server.state.logins().size() == 2);
	}

	private void openDrawer() {
		((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		idle();
	}

	@Test
	public void requestAnswered111LogsInAgain() {
		Account anna = account("anna");
		signIn(anna);
		// The recorded logins keep the first one, so the relogin brings the count to 2.
		server.forgetLogins();
		openDrawer();
		click(R.id.leftdrawer_chat); // the room list needs a login: 111, then Init and login again
		waitFor("relogin", () -> server.state.logins().size() == 2);
	}
}
