/*
 * These tests check the profile screens from start to finish. Each test first puts accounts and
 * profile values on the test server through Account fields and ProfileHandlers. It then signs in,
 * moves through the screens with the AppTest helpers, and polls with waitFor until the views or
 * the server's recorded state match. openFromHome and editOwnProfile are the shared ways in, and
 * openFromHome also sets the home field that later back steps return to. The private helpers at
 * the end build input the way a real finger would (menu selection, two-finger swipe, tap at a
 * child's centre) and search the view tree by text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.billing.AppConfig;
import app.model.ItemList;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.HorizontalProfilePicListActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.ProfileSwipeHelpActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.PeopleListItem;
import at.meldalin.quatscha.views.ProfileEmptyView;
import at.meldalin.quatscha.views.ProfileInfoAttributeView;
import stubserver.Account;
import stubserver.MediaHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** Profiles: viewing, acting on and editing them against the stand-in server. */
public class ProfileTest extends AppTest {

	/**
	 * Set by openFromHome and by the test for a deleted account. The swipe test walks back to it,
	 * so it must be set before back(profile, home).
	 */
	private HomeActivity home;

	/** Signs anna in and opens the profile of a member from the home screen's people blocks. */
	private ProfileActivity openFromHome(Account anna, String nick) {
		home = signIn(anna);
		// The people blocks fill only after the server answers, and find returns null until then,
		// so clicking without this wait would throw a NullPointerException.
		waitFor(nick + " in a home block", () -> find(view(R.id.home_teaserlist), PeopleListItem.class, nick) != null);
		find(view(R.id.home_teaserlist), PeopleListItem.class, nick).performClick();
		ProfileActivity profile = follow(ProfileActivity.class);
		// Waiting until the nickname equals nick makes sure the returned profile already shows the
		// server's data and not an empty layout.
		waitFor(nick + "'s profile", () -> nick.equals(text(R.id.profile_summary_nickname)));
		return profile;
	}

	/** Signs anna in and opens her edit screen from her own profile. */
	private void editOwnProfile(Account anna) {
		signIn(anna);
		view(R.id.leftdrawer_profile).performClick();
		follow(ProfileActivity.class);
		click(R.id.profile_privatemessage); // on the own profile: edit
		follow(EditProfileActivity.class);
	}

	@Test
	public void profileShowsAttributeValuesBadgeAndOnlineState() {
		Account anna = account("anna");
		Account bob = account("bob");
		bob.userType = 2048; // VIP
		// Values are keyed by attribute number. Bob's keys 101 and 102 are expected to show
		// together as "blond and Carpe diem" in the tab pager.
		ProfileHandlers.valuesOf(bob).put(101, 2);
		ProfileHandlers.valuesOf(bob).put(102, "Carpe diem");
		ProfileHandlers.valuesOf(bob).put(201, 3);
		// who has filled in her own profile sees the others' values
		ProfileHandlers.valuesOf(anna).put(101, 3);
		ProfileHandlers.valuesOf(anna).put(103, 170);
		ProfileHandlers.valuesOf(anna).put(201, 2);
		openFromHome(anna, "bob");
		// find matches by substring on any TextView under the pager, so both texts only need to
		// appear somewhere inside it.
		waitFor("attribute values", () -> find(view(R.id.profile_tabpager), TextView.class, "blond and Carpe diem") != null
				&& find(view(R.id.profile_tabpager), TextView.class, "Kino") != null);
		// The badge is expected for the userType value given to bob above.
		assertTrue(shown(R.id.profile_batch));
		assertFalse("bob is offline", shown(R.id.userprofileshort_online));
	}

	@Test
	public void profileMenuAndButtonsPokeIgnoreBefriendBlockReportAndMessage() {
		Account anna = account("anna");
		anna.photoId = 7; // who pokes needs a profile picture
		Account bob = account("bob");
		// Bob has already poked anna, which gives the poke-ignore button something to act on.
		ProfileHandlers.of(ProfileHandlers.pokes, bob).add(anna.id);
		openFromHome(anna, "bob");

		// Ignoring the poke is expected to add bob's id to anna's ignored set on the server.
		click(R.id.profile_pokeignore);
		waitFor("poke ignored", () -> ProfileHandlers.of(ProfileHandlers.ignored, anna).contains(bob.id));
		click(R.id.profile_poke);
		// current is the activity in front, and the notice is the string resource formatted with
		// the nick.
		expectNotice(current.getString(R.string.profile_setpoke, "bob"));
		assertTrue(ProfileHandlers.of(ProfileHandlers.pokes, anna).contains(bob.id));
		click(R.id.profile_poke); // poked already: takes it back
		expectNotice(current.getString(R.string.profile_unsetpoke, "bob"));
		assertFalse(ProfileHandlers.of(ProfileHandlers.pokes, anna).contains(bob.id));
		click(R.id.profile_addFriend);
		waitFor("friend added", () -> ProfileHandlers.of(ProfileHandlers.friends, anna).contains(bob.id));

		menu(R.id.menu_profile_block_on);
		AlertDialog block = (AlertDialog) dialog("blockpopup");
		// The one-day option is chosen before the positive button is pressed, so the block is sent
		// with a duration.
		block.findViewById(R.id.blockuser_day).performClick();
		block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		expectNotice(current.getString(R.string.cmd_block_res, "bob"));
		assertTrue(ProfileHandlers.of(ProfileHandlers.blocks, anna).contains(bob.id));

		menu(R.id.menu_profile_report);
		// The report dialog carries no tag to look up, so the latest shown dialog is taken.
		AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		report.findViewById(R.id.reportuser_fake).performClick();
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // this reason needs a text
		// Confirming without a reason text must keep the dialog open, and message 15217 must not
		// reach the server.
		assertTrue(report.isShowing());
		assertFalse(server.state.received().contains(15217));
		((EditText) report.findViewById(R.id.reportuser_fake_reason)).setText("stolen pictures");
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		expectNotice(current.getString(R.string.reportuser_send));
		// Index 0 is the only report this test sends.
		ProfileHandlers.Report sent = ProfileHandlers.reports.get(0);
		assertEquals(bob.id, sent.about);
		// The fake-profile option is expected to arrive as reason 7.
		assertEquals(7, sent.reason);
		// Only the end of the text is checked, so any prefix the app adds is allowed; on failure
		// the message shows the actual text.
		assertTrue(sent.text, sent.text.endsWith("stolen pictures"));

		click(R.id.profile_privatemessage);
		Activity pm = follow(PrivateMessageDialogActivity.class);
		// The private-message screen gets the partner through this int extra.
		assertEquals(bob.id, pm.getIntent().getIntExtra("a.c.pm_partner_user_id", 0));
	}

	@Test
	public void giftingAMembershipFromTheProfileOpensTheUpgradeScreenForThatUser() {
		Account anna = account("anna");
		// Billing is switched on in anna's settings so that the membership-gift path is offered.
		anna.settings.put("billing", true);
		Account bob = account("bob");
		openFromHome(anna, "bob");
		click(R.id.profile_membershipgiftcontainer);
		((AlertDialog) dialog("gift")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity upgrade = follow(UpgradeActivity.class);
		assertEquals(bob.id, upgrade.getIntent().getIntExtra("a.c.user_id", 0));
		assertEquals("bob", upgrade.getIntent().getStringExtra("a.c.user_name"));
	}

	@Test
	public void photoStripOfThePrivateMessageScreenOpensAPhotoInTheMediaDetail() {
		Account anna = account("anna");
		Account bob = account("bob");
		// Two album pictures (one blue, one green PNG) give the private-message screen a picture
		// count of 2.
		MediaHandlers.addPicture(bob, MediaHandlers.PROFILE_ALBUM, "Beach", MediaTest.png(Color.BLUE));
		MediaHandlers.addPicture(bob, MediaHandlers.PROFILE_ALBUM, "Hills", MediaTest.png(Color.GREEN));
		openFromHome(anna, "bob");
		click(R.id.profile_privatemessage);
		follow(PrivateMessageDialogActivity.class);
		// Only the leading digit is checked, because the count text may carry more words.
		waitFor("picture count", () -> text(R.id.pm_detail_piccount).startsWith("2"));
		click(R.id.pm_detail_userpics);
		follow(HorizontalProfilePicListActivity.class);
		AdapterView<?> strip = view(R.id.profilepic_list);
		// Two pictures plus one end piece on each side give an adapter count of 4.
		waitFor("two pictures between the end pieces", () -> strip.getAdapter() != null && strip.getAdapter().getCount() == 4);
		// Position 2 falls between the end pieces at 0 and 3, so it is a real picture; its level
		// identifies it in the detail screen.
		int clicked = ((MediaItem) strip.getAdapter().getItem(2)).getLevel();
		// This is performItemClick(view, position, id) with no child view.
		strip.performItemClick(null, 2, 2);
		Activity detail = follow(UGCContentDetailActivity.class);
		ItemList list = (ItemList) detail.getIntent().getSerializableExtra("a.c.List");
		// The detail screen's index into its list must point at the picture that was clicked.
		assertEquals(clicked, list.getItem(detail.getIntent().getIntExtra("a.c.lindex", -1)).getLevel());
		// The list passed on holds only the 2 pictures, not the 4 strip entries.
		assertEquals(2, list.getItemCount());
	}

	@Test
	public void swipingStepsThroughThePeopleListAndTheSwipeHelpShowsOnce() {
		Account anna = account("anna");
		account("bob");
		account("carl");
		ProfileActivity profile = openFromHome(anna, "bob");
		// Swiping left on bob's pictures moves to the next person of the people list, carl.
		swipe(view(R.id.profile_pics));
		waitFor("next profile", () -> "carl".equals(text(R.id.profile_summary_nickname)));

		// The first swipe opens the swipe help screen.
		follow(ProfileSwipeHelpActivity.class);
		click(R.id.profileswipehelp_done);
		assertTrue(current.isFinishing());
		// Back from the help screen to the profile, then to Home, so carl's profile can be opened
		// fresh from the list.
		back(current, profile);
		back(profile, home);
		find(view(R.id.home_teaserlist), PeopleListItem.class, "carl").performClick();
		follow(ProfileActivity.class);
		waitFor("carl's profile", () -> "carl".equals(text(R.id.profile_summary_nickname)));
		assertFalse(AppConfig.showPremiumSplash);
		// Drains every activity start recorded so far; none of them may be the help screen, which
		// proves it shows only once.
		for (android.content.Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			assertFalse("swipe help again", i.getComponent().getClassName().equals(ProfileSwipeHelpActivity.class.getName()));
		}
	}

	@Test
	public void ownProfileFromTheDrawerIsOnlineAndItsEditHintOpensTheGroupWhoseEditsShowOnIt() {
		Account anna = account("anna");
		signIn(anna);
		// The drawer is opened through the toolbar before its profile entry is clicked.
		openDrawerByToolbar();
		click(R.id.leftdrawer_profile);
		ProfileActivity profile = follow(ProfileActivity.class);
		// the server's answer (after any cached copy) tells she is online
		waitFor("own profile, online", () -> "anna".equals(text(R.id.profile_summary_nickname))
				&& shown(R.id.userprofileshort_online));
		// There is no add-friend button on one's own profile.
		assertFalse(shown(R.id.profile_addFriend));

		// the own empty "Über mich" offers to fill it in: that opens its edit page
		String me = current.getString(R.string.profileempty_me);
		waitFor("edit hint", () -> find(view(R.id.profile_tabpager), ProfileEmptyView.class, me) != null);
		ProfileEmptyView hint = find(view(R.id.profile_tabpager), ProfileEmptyView.class, me);
		// tap sends a real down/up pair through the hint rather than calling performClick on the
		// child.
		tap(hint, hint.findViewById(R.id.profileempty_click));
		Activity edit = follow(EditProfileActivity.class);
		waitFor("Haarfarbe", () -> find(current.getWindow().getDecorView(), ProfileInfoAttributeView.class, "Haarfarbe") != null);
		find(current.getWindow().getDecorView(), ProfileInfoAttributeView.class, "Haarfarbe").performClick();
		// Picking option index 2 ("braun") is later expected to be stored as 3 under key 101.
		ListView options = ((AlertDialog) dialog("")).getListView();
		options.performItemClick(options.getChildAt(2), 2, 2); // "braun"
		// Lets the choice apply before the next attribute row is looked up.
		idle();
		find(current.getWindow().getDecorView(), ProfileInfoAttributeView.class, "Größe").performClick();
		AlertDialog number = (AlertDialog) dialog("");
		// An empty search text matches any text, so this returns the first EditText in the number
		// dialog.
		find(number.getWindow().getDecorView(), EditText.class, "").setText("170");
		number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		current.onBackPressed(); // the sub page closes: its edits go to the server
		waitFor("hair colour and height saved", () -> Integer.valueOf(3).equals(ProfileHandlers.valuesOf(anna).get(101))
				&& Integer.valueOf(170).equals(ProfileHandlers.valuesOf(anna).get(103)));

		back(edit, profile);
		// The profile shows the saved values on one line.
		waitFor("new values on the profile", () -> find(view(R.id.profile_tabpager), TextView.class, "braun and 170 cm") != null);
	}

	@Test
	public void userTypeSubPageSavesTheChosenTypeAndItsGroupValues() {
		Account anna = account("anna");
		editOwnProfile(anna);
		click(R.id.edit_usertype);
		// This type choice is expected to reach the server as userType 32768.
		click(R.id.putc_type1);
		waitFor("type saved", () -> anna.userType == 32768);
		find(current.getWindow().getDecorView(), ProfileInfoAttributeView.class, "Treffen").performClick();
		ListView options = ((AlertDialog) dialog("")).getListView();
		// Option index 1 ("Kaffee") is expected to be stored as 2 under key 201.
		options.performItemClick(options.getChildAt(1), 1, 1); // "Kaffee"
		idle();
		current.onBackPressed();
		waitFor("value saved", () -> Integer.valueOf(2).equals(ProfileHandlers.valuesOf(anna).get(201)));
	}

	@Test
	public void colourPickerOfTheEditScreenSavesTheNickColour() {
		Account anna = account("anna");
		editOwnProfile(anna);
		menu(R.id.edit_changecolor);
		AlertDialog picker = (AlertDialog) dialog("color");
		((com.larswerkman.holocolorpicker.ColorPicker) picker.findViewById(R.id.colorp_picker)).setColor(0xff0080ff);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(current.getString(R.string.editprofile_changecolorsuccess), waitForNotice());
		// The colours map, keyed by account id, must hold exactly the picked ARGB value.
		assertEquals(Integer.valueOf(0xff0080ff), ProfileHandlers.colors.get(anna.id));
	}

	@Test
	public void profileOfAnAccountThatIsGoneShowsTheServersNotFoundMessage() {
		Account anna = account("anna");
		Account bob = account("bob");
		home = signIn(anna);
		waitFor("bob in a home block", () -> find(view(R.id.home_teaserlist), PeopleListItem.class, "bob") != null);
		server.state.removeAccount(bob); // the account is deleted meanwhile
		find(view(R.id.home_teaserlist), PeopleListItem.class, "bob").performClick();
		follow(ProfileActivity.class);
		// The notice text comes from the server's answer for a missing account.
		assertEquals("This profile does not exist.", waitForNotice());
		// The nickname field stays empty when the profile could not be loaded.
		assertEquals("", text(R.id.profile_summary_nickname));
	}

	@Test
	public void withoutOwnPictureAPokeAsksForOneAndWithAnEmptyOwnProfileOthersValuesStayHidden() {
		Account anna = account("anna");
		Account bob = account("bob");
		ProfileHandlers.valuesOf(bob).put(101, 2);
		openFromHome(anna, "bob");
		// Anna has no photoId, so poking is expected to ask for a picture first.
		click(R.id.profile_poke);
		dialog("pokepic");
		// While that dialog is open, message 15194 must not have been sent.
		assertFalse(server.state.received().contains(15194));
		waitFor("hint instead of the values", () -> find(view(R.id.profile_tabpager), TextView.class,
				current.getString(R.string.profileempty_me_hidden)) != null);
		// Bob's key-101 value would show as "blond", but anna's own profile is empty, so it stays
		// hidden.
		assertNull(find(view(R.id.profile_tabpager), TextView.class, "blond"));
	}

	@Test
	public void pictureEntriesOfTheMenuOnAProfileWithoutAlbumPicturesDoNothing() {
		Account anna = account("anna");
		Account bob = account("bob");
		bob.photoId = 5; // a profile picture, but no pictures in the album
		openFromHome(anna, "bob");
		// Waits for the picture pager's adapter, then idles, so the menu reflects the loaded
		// profile.
		waitFor("picture strip", () -> ((ViewPager) view(R.id.profile_pics)).getAdapter() != null);
		idle();
		// menu asserts that each entry is visible. The test passes as long as selecting them
		// raises nothing.
		menu(R.id.menu_profile_block_profimg);
		menu(R.id.menu_profile_report_profimg);
	}

	private void expectNotice(String text) {
		// notice() returns the current in-app notice text; the wait ends once it equals the
		// expected string.
		waitFor("notice " + text, () -> text.equals(notice()));
	}

	/** Selects an entry of the options menu as a tap on it does (it must be shown). */
	private void menu(int id) {
		// The options menu appears only after the activity creates it, so it is polled until it
		// exists.
		waitFor("menu", () -> shadowOf(current).getOptionsMenu() != null);
		MenuItem item = shadowOf(current).getOptionsMenu().findItem(id);
		// Asserting visibility keeps a hidden entry from being selected without notice.
		assertTrue(item.isVisible());
		current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** A two-finger swipe from right to left over the view. */
	private void swipe(View v) {
		// Five events share the down time t and are 10 ms apart (t to t+40): the first finger down
		// at (300,100), the second finger down at (300,150), a move in place, a move of both
		// fingers to x=60, then the second finger up. That is a 240 px swipe to the left.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Pointer 0 keeps the default id 0, and pointer 1 gets id 1 so the two fingers can be told
		// apart.
		p[1].id = 1;
		float[][] xs = {{300}, {300, 300}, {300, 300}, {60, 60}, {60, 60}};
		// The pointer index is shifted into the action bits, so these POINTER_DOWN and POINTER_UP
		// events refer to the second finger.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs[i].length];
			for (int k = 0; k < c.length; k++) {
				c[k] = new MotionEvent.PointerCoords();
				c[k].x = xs[i][k];
				// Pointer 0 is at y=100 and pointer 1 at y=150, 50 px below it.
				c[k].y = 100 + 50 * k;
			}
			// The arguments after the coordinates are metaState 0, buttonState 0, x and y
			// precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], c.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
	}

	/** A finger tap on target, given to the view that holds it as a touch does. */
	private void tap(View holder, View target) {
		// Starts at the target's centre and adds each view's left/top up to holder, giving
		// holder-relative coordinates. For example, a 40x20 target at left 10 inside a child at
		// left 30 gives x = 20 + 10 + 30 = 60. holder must be an ancestor of target.
		float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
		for (View v = target; v != holder; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		long t = SystemClock.uptimeMillis();
		// DOWN and UP are sent 50 ms apart at the same point, so the touch reads as a tap.
		holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private String text(int id) {
		// The view with this id must be a TextView, or the cast fails.
		return ((TextView) view(id)).getText().toString();
	}

	/** The first view of the class under root that is, or holds, a TextView with this text. */
	private static <V extends View> V find(View root, Class<V> cls, String text) {
		// The search is depth-first with the root checked first, so an outer match is returned
		// before anything inside it. Text is matched as a substring.
		if (cls.isInstance(root) && contains(root, text)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), cls, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * True if v or any descendant is a TextView whose text contains the given string; an empty
	 * string matches any TextView.
	 */
	private static boolean contains(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
