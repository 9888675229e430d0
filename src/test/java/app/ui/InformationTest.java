/*
 * Drives the help screen through the app's UI. Each test signs an account in, opens help from the
 * drawer and picks a list entry by its label text. entry finds the entry's position, openEntry
 * clicks it and lets the looper run, and follow then picks up the screen that opened. The field
 * info holds the help activity that openHelp last reached, so openHelp must run before entry or
 * openEntry.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import at.meldalin.quatscha.activities.BetaTesterActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.InformationDetailActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.ChatServer;
import stubserver.SettingsHandlers;
import testsupport.AppTest;

/** Help and information: its entries open their pages, the copyright text and the community inquiries. */
public class InformationTest extends AppTest {

	private InformationActivity info;

	/**
	 * Compares the resolved label string with each adapter item and returns the first matching
	 * position, or -1 when no entry carries that text.
	 */
	private int entry(int label) {
		ListAdapter entries = ((ListView) info.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (app().getString(label).equals(entries.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private void openEntry(int label) {
		ListView list = info.findViewById(android.R.id.list);
		int i = entry(label);
		// Fails with the label's text when the entry is missing, rather than clicking position -1.
		assertTrue("entry " + app().getString(label), i >= 0);
		// Builds the row view for the click so the item-click listener gets a real view; the
		// position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private void openHelp(Account a) {
		signIn(a);
		view(R.id.leftdrawer_help).performClick();
		info = follow(InformationActivity.class);
	}

	@Test
	public void eachEntryOpensItsPageAndTheCopyrightFromTheAsset() {
		openHelp(account("anna"));
		// With no beta tester text set, the help list has no beta tester entry at all.
		assertEquals(-1, entry(R.string.info_betatester));

		openEntry(R.string.info_faq);
		follow(InformationDetailActivity.class);
		assertEquals(ChatServer.HTTP_BASE + "/faq", shadowOf((WebView) view(R.id.info_web)).getLastLoadedUrl());
		openEntry(R.string.info_rules);
		follow(InformationDetailActivity.class);
		assertEquals(ChatServer.HTTP_BASE + "/rules", shadowOf((WebView) view(R.id.info_web)).getLastLoadedUrl());

		openEntry(R.string.info_copyright);
		follow(InformationDetailActivity.class);
		assertTrue(shadowOf((WebView) view(R.id.info_web)).getLastLoadData().data.contains("Copyright &copy; Quatscha"));
	}

	@Test
	public void communityInquiriesListTheTicketsAndSendANewOne() {
		Account anna = account("anna");
		SettingsHandlers.inquiry(anna, "Where is my picture?");
		openHelp(anna);
		openEntry(R.string.communityinquiries_desc);
		follow(CommunityInquiriesActivity.class);
		// The ticket list is reached as the first child of the first child of the content frame,
		// so this depends on that layout nesting.
		ListView tickets = (ListView) ((ViewGroup) ((ViewGroup) view(R.id.content_frame)).getChildAt(0)).getChildAt(0);
		waitFor("ticket listed", () -> tickets.getAdapter().getCount() == 1);

		type(R.id.entermessage_editField, "How do I change my nick?");
		click(R.id.entermessage_sendButton);
		// The server should hold two tickets: the one seeded before help was opened plus the one
		// just sent.
		waitFor("inquiry sent", () -> SettingsHandlers.ticketsOf(anna).size() == 2);
		waitFor("both listed", () -> tickets.getAdapter().getCount() == 2);
	}

	@Test
	public void betaTesterInformationShowsWhenTheServerOffersIt() {
		// Set before help opens, so this time the entry is present, unlike in the first test.
		SettingsHandlers.betaTesterInfo = "Thanks for testing the new version.";
		openHelp(account("anna"));
		openEntry(R.string.info_betatester);
		follow(BetaTesterActivity.class);
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) view(R.id.content_frame)).getChildAt(0)).getChildAt(0);
		assertEquals("Thanks for testing the new version.", text.getText().toString());
	}
}
