/*
 * These tests check how pushes are handled when the app is not running. signedInThenClosed signs
 * anna in, waits until the server stops receiving requests, and closes the app. push then builds a
 * data bundle addressed to anna and hands it straight to the listener service, and shown reads the
 * posted notification by tag with id 1. The tests fire the notifications' content, delete and
 * action intents and check which screen opens or what the server records.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.billing.AppConfig;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.gcm.MyGcmListenerService;
import stubserver.Account;
import stubserver.MessageHandlers;
import stubserver.NewsHandlers;
import testsupport.AppTest;

/** Push messages shown as notifications while the app is not connected, and what their taps and actions do. */
public class PushTest extends AppTest {

	/**
	 * Set by signedInThenClosed. push reads anna.id, so that helper must run first.
	 */
	private Account anna;

	/** Anna signed in on this device once; then the app ended, as when pushes matter. */
	private void signedInThenClosed() {
		anna = account("anna");
		signIn(anna);
		// the requests the app sends a second after its login (settings, feed) are out before it ends
		waitFor("first requests", () -> server.state.received().contains(15196));
		// One-element arrays act as mutable cells the lambda can update. The timer restarts
		// whenever the count of received requests changes, and the wait ends after 500 ms with no
		// change. For example, a count of 12 at t0 that becomes 13 at t0+200 restarts the timer,
		// and the wait ends after t0+700.
		int[] sent = {0};
		long[] still = {System.currentTimeMillis()};
		waitFor("app quiet", () -> {
			int n = server.state.received().size();
			if (n != sent[0]) {
				sent[0] = n;
				still[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - still[0] > 500;
		});
		closeApp();
	}

	/** The data a server sends to the device through GCM. */
	private void push(String... keyValues) {
		Bundle data = new Bundle();
		// Defaults go in first, so later pairs replace them; the two-server test passes "S", "2"
		// to override "1".
		data.putString("S", "1");
		data.putString("RID", String.valueOf(anna.id));
		data.putString("RCUST", String.valueOf(anna.id));
		// keyValues is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			data.putString(keyValues[i], keyValues[i + 1]);
		}
		// The service is created by Robolectric, and onMessageReceived is called directly with
		// this bundle.
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", data);
		idle();
	}

	private Notification shown(String tag) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The lookup uses the tag and id 1; the pull-news test polls until it is no longer null.
		return shadowOf(nm).getNotification(tag, 1);
	}

	@Test
	public void messageNewsAndPrivateMessagesShowTheirNotificationsAndATapOpensTheApp() throws Exception {
		signedInThenClosed();
		// Type "M" shows its text under the "ntnews" tag.
		push("T", "M", "M", "Bert wrote to you");
		assertEquals("Bert wrote to you", shown("ntnews").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Type "N" uses the same tag, so it replaces the earlier notification.
		push("T", "N", "M", "You have a new visitor");
		Notification news = shown("ntnews");
		assertEquals("You have a new visitor", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		// The content intent opens Welcome with OPNEWS set, so the news are shown after sign-in.
		assertTrue(open.getBooleanExtra("OPNEWS", false));

		push("T", "PM", "SN", "bert", "SID", "2001", "M", "hi anna");
		Notification pm = shown("ntpm");
		assertEquals("bert", pm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// SID is the sender id carried by the content intent.
		assertEquals(2001, shadowOf(pm.contentIntent).getSavedIntent().getIntExtra("SID", -1));

		push("T", "PM", "SN", "carl", "SID", "2002", "M", "hello");
		pm = shown("ntpm");
		// A second private message turns the notification into a two-line inbox.
		CharSequence[] lines = pm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(2, lines.length);
		// With more than one sender, a tap opens the message thread list (OPMTHREAD) instead of
		// one partner.
		assertTrue(shadowOf(pm.contentIntent).getSavedIntent().getBooleanExtra("OPMTHREAD", false));

		// tapping the news notification signs in again and opens the news
		news.contentIntent.send();
		follow(WelcomeActivity.class);
		follow(HomeActivity.class);
		follow(HomeActivity.class);
		waitFor("news tab", () -> shown(R.id.news_pager));
	}

	@Test
	public void dismissingThePmNotificationClearsItsMessages() throws Exception {
		signedInThenClosed();
		push("T", "PM", "SN", "bert", "SID", "2001", "M", "hi anna");
		push("T", "PM", "SN", "carl", "SID", "2002", "M", "hello");
		assertNotNull(shown("ntpm").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

		// Firing the delete intent is expected to forget the stacked messages.
		shown("ntpm").deleteIntent.send();
		idle();
		push("T", "PM", "SN", "dora", "SID", "2003", "M", "hey");
		// only dora's message is left: a single-message notification, no inbox
		assertNull(shown("ntpm").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals("dora", shown("ntpm").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void replyFromThePmNotificationReachesThePartner() throws Exception {
		signedInThenClosed();
		Account bert = account("bert");
		push("T", "PM", "SN", "bert", "SID", String.valueOf(bert.id), "M", "hi anna");
		Notification.Action reply = null;
		// Takes the last action that has remote inputs. If none has any, reply stays null and the
		// next steps throw.
		for (Notification.Action a : shown("ntpm").actions) {
			if (a.getRemoteInputs() != null) {
				reply = a;
			}
		}
		Intent typed = new Intent();
		Bundle text = new Bundle();
		// The text is stored under "a.c.vr", the result key the reply input uses.
		text.putCharSequence("a.c.vr", "see you at six");
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
		// typed is sent as the fill-in intent, carrying the typed text to the app.
		reply.actionIntent.send(app(), 0, typed);
		// the app signs in again and sends the line as anna
		waitFor("line to bert", () -> MessageHandlers.conversation(bert.id, anna.id).stream()
				.anyMatch(l -> l.from == anna.id && "see you at six".equals(l.text)));
	}

	@Test
	public void serverNotificationsShowInTheAppWhileItIsOpen() {
		Account anna = account("anna");
		signIn(anna);
		NewsHandlers.notify(server, anna, 7, "Maintenance at noon", 0);
		assertEquals("Maintenance at noon", waitForNotice());
		// The neutral button only closes the notice.
		view(R.id.activitybase_inappnotification).findViewById(R.id.no_neutral).performClick();
		waitFor("notice closed", () -> notice() == null);

		NewsHandlers.notify(server, anna, 1, "bert wants to talk", 2001);
		waitFor("notice of bert", () -> "bert wants to talk".equals(notice()));
		view(R.id.activitybase_inappnotification).findViewById(R.id.no_positive).performClick();
		// The positive button starts the private-message screen with the partner id given to
		// notify (2001).
		Intent pm = shadowOf(app()).getNextStartedActivity();
		assertEquals(PrivateMessageDialogActivity.class.getName(), pm.getComponent().getClassName());
		assertEquals(2001, pm.getIntExtra("a.c.pm_partner_user_id", -1));
	}

	@Test
	public void pullNewsAlarmAsksTheServerWithoutLoginAndShowsUnreadNewsAndMessages() throws Exception {
		signedInThenClosed();
		NewsHandlers.add(anna, 5, "Welcome", "Hello anna");
		MessageHandlers.sendPrivate(server, account("bert"), anna, "hi anna");
		// the alarm asks only when Home was not opened for a day
		AppConfig.setLongPref("lalo", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Fires the PendingIntent of the next scheduled alarm directly, without waiting for its
		// time.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		waitFor("pull-news notification", () -> shown("ntnews") != null);
		assertEquals(app().getString(R.string.pullnews_unreadnewsandpm),
				shown("ntnews").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Message 15192 must have reached the server.
		assertTrue(server.state.received().contains(15192));
	}

	@Test
	public void privateMessageNotificationsOfTwoServersKeepTheirIntents() throws Exception {
		signedInThenClosed();
		push("T", "PM", "SN", "bert", "SID", "2001", "M", "hi anna");
		push("S", "2", "T", "PM", "SN", "carl", "SID", "2002", "M", "hello");
		// the second server's notification leaves the first one's taps working
		Notification first = shown("ntpm");
		// There are no assertions: the test passes if these three intents still send after the
		// second server's notification.
		first.contentIntent.send();
		first.actions[0].actionIntent.send();
		first.deleteIntent.send();
	}
}
