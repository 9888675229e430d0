/*
 * Drives the app's upgrade, payment, paywall, freemium, banner and install-referrer flows under
 * Robolectric against the local server. Each test first sets flags on the server-side Account,
 * then checks both the screens and the Account fields the server changes. payerAccount, payer and
 * chooseOnUpgradeScreen build on each other: a billing-enabled account, signed in with its billing
 * info loaded, then walked from Home's premium hint to one payment option. InAppBillingHelper's
 * test purchase and cancel flag are static, so storeClosed resets them after each test. Tests that
 * expect a verified Play purchase first register its order id and token in
 * BillingHandlers.storeOrders.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingInfoStore;
import app.billing.SessionManager;
import app.model.BillingHelper;
import app.dialogs.CancelBillingDialog;
import app.model.MarketPurchase;
import app.playbilling.InAppBillingHelper;
import app.playbilling.InAppPurchase;
import com.google.android.gms.ads.AdView;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.PeopleListItem;
import stubserver.Account;
import stubserver.BillingHandlers;
import testsupport.AppTest;

/** Upgrade, billing and ads: options from the server, Play and web payment, gates, banners, referrer. */
public class BillingTest extends AppTest {

	/**
	 * Runs after every test, because the purchase and the cancel flag live in static fields and
	 * would otherwise carry into the next test. With both cleared, the billing screen reports Play
	 * as unavailable, which is what the first test expects.
	 */
	@After
	public void storeClosed() {
		InAppBillingHelper.setTestPurchase(null);
		InAppBillingHelper.setTestUserCancels(false);
	}

	/** An account the server asks to pay (billing on), signed in, its billing info loaded. */
	private Account payer(String nick) {
		Account a = payerAccount(nick);
		signIn(a);
		// signIn can return before the billing info arrives; waiting for a non-null
		// connectionState keeps later steps from starting before it is there.
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		return a;
	}

	/** From Home's premium hint to the upgrade screen, then the billing option of that name. */
	private BillingActionActivity chooseOnUpgradeScreen(String option) {
		click(R.id.home_premiumhint);
		follow(UpgradeActivity.class);
		LinearLayout options = view(R.id.upgrade_paymentoptions);
		// The option rows come from the server after the screen opens, so the loop waits until
		// there are exactly two, the "Google Play" and "Credit card" rows the tests choose
		// between. If no title matches, no row is clicked.
		waitFor("options", () -> options.getChildCount() == 2);
		for (int i = 0; i < options.getChildCount(); i++) {
			if (option.equals(text(options.getChildAt(i), R.id.upo_title))) {
				options.getChildAt(i).performClick();
			}
		}
		return follow(BillingActionActivity.class);
	}

	private static String text(View parent, int id) {
		// findViewById returns null for a missing id, so a wrong id fails the test at once with an
		// exception rather than with a wrong value.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The message of the billing screen's message dialog shown now. */
	private String dialogMessage() {
		// getLatestDialog returns the newest dialog of any type, including CancelBillingDialog, so
		// the wait insists on a showing androidx AlertDialog. Its text is read from the
		// framework's android.R.id.message view.
		waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void upgradeScreenListsTheServersOptionsAndPlayIsUnavailableWithoutTheStore() {
		Account anna = payer("anna");
		BillingActionActivity billing = chooseOnUpgradeScreen("Google Play");
		ViewGroup prices = billing.findViewById(R.id.billing_options);
		// Two price rows for Play; the first, 9.99 for 1 month, comes from the server's option
		// list.
		assertEquals(2, prices.getChildCount());
		assertEquals("9.99", text(prices.getChildAt(0), R.id.bo_price));
		assertEquals("1 month", text(prices.getChildAt(0), R.id.bo_ptime));
		// No test purchase was set, so the store counts as unavailable. Nothing reached the
		// server: anna stays non-premium and BillingHandlers.reported is still empty.
		assertEquals("Google Play is not available on this device.", dialogMessage());
		assertFalse(anna.premium);
		assertTrue(BillingHandlers.reported.isEmpty());
	}

	@Test
	public void playPurchaseOfTheStoreIsReportedAndTheServerMakesTheAccountPremium() {
		// Registering GPA.1 with token-1 lets the server verify the purchase below, whose order id
		// and token match these.
		BillingHandlers.storeOrders.put("GPA.1", "token-1");
		Account anna = payer("anna");
		// the store holds the purchase once anna buys (one open at login would be reported right then)
		InAppBillingHelper.setTestPurchase(new InAppPurchase("subs", "GPA.1", "vip.month", 1L, 0, "0", "token-1", "sig"));
		chooseOnUpgradeScreen("Google Play");
		// The payment button is never pressed: with the store holding a purchase, choosing Play is
		// enough. The server's answer sets both the server flag and the app's
		// BillingHelper.isPremium.
		assertEquals("Thank you! Your membership is active.", dialogMessage());
		assertTrue(anna.premium);
		assertTrue(BillingHelper.isPremium());
	}

	@Test
	public void purchaseKeptOnTheDeviceIsSentAgainAtTheNextLogin() {
		BillingHandlers.storeOrders.put("GPA.3", "token-3");
		// bought, but the app ended before the server took the report
		new MarketPurchase(0, "vip.month", 0, 1L, "GPA.3", "token-3", -1).save();
		Account anna = payer("anna");
		// payer waits only for billing info, while the resend happens at login. So the wait
		// continues until the server has made anna premium and the device no longer holds a stored
		// purchase.
		waitFor("purchase taken", () -> anna.premium && !MarketPurchase.hasStoredPurchase());
	}

	@Test
	public void purchaseTheStoreDoesNotKnowIsRefused() {
		Account anna = payer("anna");
		// Neither order GPA.2 nor token "forged" is in storeOrders, so the server refuses the
		// report, the refusal text appears and anna stays non-premium.
		InAppBillingHelper.setTestPurchase(new InAppPurchase("subs", "GPA.2", "vip.month", 1L, 0, "0", "forged", "sig"));
		chooseOnUpgradeScreen("Google Play");
		assertEquals("The purchase could not be verified.", dialogMessage());
		assertFalse(anna.premium);
	}

	@Test
	public void cancelledPurchaseIsReportedAndAsksForTheReason() {
		// The flag is set before login; the payment button then leads to CancelBillingDialog
		// instead of a purchase.
		InAppBillingHelper.setTestUserCancels(true);
		Account anna = payer("anna");
		chooseOnUpgradeScreen("Google Play");
		click(R.id.billing_paymentbutton);
		waitFor("cancel dialog", () -> ShadowDialog.getLatestDialog() instanceof CancelBillingDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		CancelBillingDialog cancel = (CancelBillingDialog) ShadowDialog.getLatestDialog();
		Button send = cancel.getButton(DialogInterface.BUTTON_POSITIVE);
		// Send stays disabled until a reason is chosen; checking the first reason's radio button
		// enables it.
		assertFalse(send.isEnabled());
		((RadioButton) cancel.findViewById(R.id.cancelbilling_reason1)).setChecked(true);
		assertTrue(send.isEnabled());
		send.performClick();
		idle();
		assertFalse(cancel.isShowing());
		// The server records the cancel under the product id, as "vip.month:1"; no premium
		// follows.
		waitFor("cancel reported", () -> BillingHandlers.reported.contains("vip.month:1"));
		assertFalse(anna.premium);
	}

	@Test
	public void webPaymentShowsThePaymentPageAndItsConfirmationPushMakesTheAccountPremium() {
		Account anna = payer("anna");
		BillingActionActivity billing = chooseOnUpgradeScreen("Credit card");
		click(R.id.billing_paymentbutton);
		WebView page = billing.findViewById(R.id.billing_url);
		// The page loads asynchronously. The wait needs both a visible WebView and a URL recorded
		// by Robolectric's WebView shadow, which must be /pay/1 under the server's HTTP_BASE.
		waitFor("payment page", () -> page.getVisibility() == View.VISIBLE && shadowOf(page).getLastLoadedUrl() != null);
		assertEquals(stubserver.ChatServer.HTTP_BASE + "/pay/1", shadowOf(page).getLastLoadedUrl());
		assertFalse(anna.premium);

		// The confirmation for payment 1 starts on the server side; the thank-you dialog and the
		// premium flag both follow from it.
		BillingHandlers.confirmPayment(server, 1);
		assertEquals("Thank you! Your membership is active.", dialogMessage());
		assertTrue(anna.premium);
		// OK leads back to Home, which shows the member state at once
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(HomeActivity.class);
		assertFalse(shown(R.id.home_premiumhint));
	}

	@Test
	public void membershipIsGiftedFromAProfileWithTheOptionsListedOnce() {
		Account bob = account("bob");
		// anna is the one who signs in; bob only has to exist so that Home's teaser list shows
		// him.
		payer("anna");
		View[] bobs = new View[1];
		// The one-element array carries the found view out of the lambda, which may only capture
		// effectively final locals.
		waitFor("bob on the home screen", () -> (bobs[0] = person(view(R.id.home_teaserlist), "bob")) != null);
		bobs[0].performClick();
		follow(ProfileActivity.class);
		click(R.id.profile_membershipgiftcontainer);
		// bob's billing info is at hand first: the upgrade screen reads it in onCreateView but hears
		// of its arrival only from onStart on, and the local server can answer in between
		waitFor("bob's billing info", () -> BillingInfoStore.getBillingInfo(bob.id) != null);
		((androidx.appcompat.app.AlertDialog) dialog("gift")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The gift target travels as the a.c.user_id extra, so the upgrade screen is for bob and
		// its description names him.
		assertEquals(bob.id, follow(UpgradeActivity.class).getIntent().getIntExtra("a.c.user_id", 0));
		LinearLayout options = view(R.id.upgrade_paymentoptions);
		waitFor("gift options", () -> options.getChildCount() == 2);
		assertEquals("Give bob a VIP membership.", text(current.getWindow().getDecorView(), R.id.upgrade_desc));

		// a later billing update (the app refreshes its own billing info now and then)
		BillingHelper own = SessionManager.getInstance().connectionState;
		// refresh puts a new object into connectionState, so the wait compares identity with the
		// saved one. Afterwards the options must still number two, not a second set added below
		// the first.
		BillingHelper.refresh();
		waitFor("own billing info again", () -> SessionManager.getInstance().connectionState != own);
		idle();
		assertEquals(2, options.getChildCount());
	}

	/**
	 * Depth-first search for the first PeopleListItem whose user has this nickname; items without
	 * a user yet are skipped. Null means not there yet, which the caller's wait turns into another
	 * try.
	 */
	private static View person(View root, String nick) {
		if (root instanceof PeopleListItem && ((PeopleListItem) root).getUser() != null
				&& nick.equals(((PeopleListItem) root).getUser().getNickname())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View p = person(((ViewGroup) root).getChildAt(i), nick);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void premiumSubscriptionIsEndedFromMyAccount() {
		Account anna = account("anna");
		// anna is premium with an active subscription on the server. Her upgrade screen lists no
		// payment options, and upgrade_click ends the subscription: the server's setting turns
		// false while the premium flag stays set.
		anna.premium = true;
		anna.settings.put("subscription", true);
		HomeActivity home = signIn(anna);
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_settings));
		follow(SettingsActivity.class);
		click(R.id.settings_myaccount);
		click(R.id.myaccount_upgrade);
		follow(UpgradeActivity.class);
		assertEquals(0, ((ViewGroup) view(R.id.upgrade_paymentoptions)).getChildCount());
		click(R.id.upgrade_click);
		waitFor("subscription ended", () -> Boolean.FALSE.equals(anna.settings.get("subscription")));
		assertTrue(anna.premium);
	}

	@Test
	public void paywallSendsANonPremiumAccountToTheUpgradeScreenAndLetsAPremiumOnePass() {
		// A non-premium payer: the add-content menu on the events tab starts
		// CreateActivityEventActivity, which finishes at once and opens the upgrade screen in its
		// place.
		HomeActivity home = signIn(payerAccount("anna"));
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_activity));
		waitFor("events tab", () -> shown(R.id.pager));
		shadowOf(home).clickMenuItem(R.id.menu_addcontent);
		CreateActivityEventActivity create = follow(CreateActivityEventActivity.class);
		assertTrue(create.isFinishing());
		follow(UpgradeActivity.class);
	}

	@Test
	public void premiumAccountPassesThePaywall() {
		// The same path as the paywall test, but premium, so the create screen stays open.
		Account bob = payerAccount("bob");
		bob.premium = true;
		HomeActivity home = signIn(bob);
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_activity));
		waitFor("events tab", () -> shown(R.id.pager));
		shadowOf(home).clickMenuItem(R.id.menu_addcontent);
		CreateActivityEventActivity create = follow(CreateActivityEventActivity.class);
		assertFalse(create.isFinishing());
	}

	/** The status switch of Home is a freemium feature (19): the members-only dialog for others. */
	private boolean switchShowsFreemiumDialog(Account a) {
		// The flag is put on the account before signIn, so it is in place when the account logs
		// in.
		a.settings.put("freemium", true);
		signIn(a);
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		// Clicks home_switch when it is shown, otherwise home_switch3s.
		int id = shown(R.id.home_switch) ? R.id.home_switch : R.id.home_switch3s;
		click(id);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing latest dialog titled exactly "Members only" counts. A null latest dialog
		// means no dialog, and false is returned.
		return d != null && d.isShowing() && "Members only".equals(String.valueOf(
				((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
	}

	@Test
	public void freemiumLimitedActionShowsItsDialog() {
		assertTrue(switchShowsFreemiumDialog(account("anna")));
	}

	@Test
	public void premiumAccountPassesTheFreemiumLimit() {
		Account bob = account("bob");
		bob.premium = true;
		assertFalse(switchShowsFreemiumDialog(bob));
	}

	/** Signs in, opens the events tab (it asks for a banner) and tells whether its banner holds an ad view. */
	private boolean eventsTabHasAdView(Account a) {
		// Set before signIn, as in switchShowsFreemiumDialog.
		a.settings.put("freemium", true);
		HomeActivity home = signIn(a);
		waitFor("billing info", () -> SessionManager.getInstance().connectionState != null);
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_activity));
		waitFor("events tab", () -> shown(R.id.pager));
		ViewGroup ads = view(R.id.adwhirlAds);
		// True only when the ad container is shown and holds exactly one AdView with no child
		// views of its own; any other content or count gives false.
		return shown(R.id.adwhirlContainer) && ads.getChildCount() == 1 && ads.getChildAt(0) instanceof AdView
				&& ((AdView) ads.getChildAt(0)).getChildCount() == 0;
	}

	@Test
	public void nonPremiumAccountGetsAnEmptyBanner() {
		assertTrue(eventsTabHasAdView(account("anna")));
	}

	@Test
	public void premiumAccountGetsNoBanner() {
		Account bob = account("bob");
		bob.premium = true;
		assertFalse(eventsTabHasAdView(bob));
	}

	@Test
	public void installReferrerIsStoredAndSentWithTheNextLogin() {
		Account anna = account("anna");
		// The broadcast is sent before any login. The stored referrer goes out with the next
		// login, and the server keeps it as an array, utm_source at index 0 and utm_campaign at
		// index 4.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
				.putExtra("referrer", "utm_source=flyer&utm_campaign=spring&inviter=bob");
		app().sendBroadcast(referrer);
		idle();
		signIn(anna);
		String[] sent = (String[]) anna.settings.get("referrer");
		assertEquals("flyer", sent[0]);
		assertEquals("spring", sent[4]);
		// The invitation data arrives after the login, as a separate array whose first element is
		// the inviter's nick from the referrer string.
		waitFor("invitation data", () -> anna.settings.get("invite") != null);
		assertEquals("bob", ((String[]) anna.settings.get("invite"))[0]);
	}

	/**
	 * Sets only the server-side billing flag. Unlike payer it neither signs in nor waits, for
	 * tests that sign in along another path or change the account first.
	 */
	private Account payerAccount(String nick) {
		Account a = account(nick);
		a.settings.put("billing", true);
		return a;
	}
}
