/*
 * Drives Home after sign-in against the local server. Blocks from the server are collected from
 * home_teaserlist and looked up by their title text. The tests act through those blocks, the
 * header switch, the toolbar menu and the drawers. Checks cover both sides: the app's views and
 * started intents, and the server's Account fields or the codes in server.state.received().
 * Asynchronous arrivals are awaited with waitFor conditions.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.billing.AppConfig;
import app.billing.SessionManager;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.HomeBlockView;
import at.meldalin.quatscha.views.PeopleListItem;
import stubserver.Account;
import stubserver.MediaHandlers;
import stubserver.MessageHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/**
 * Home dashboard: header, status switch, the server's blocks and their buttons, the profile
 * picture, the invite and the drawers.
 */
public class HomeTest extends AppTest {

	/**
	 * Only HomeBlockView children count, so the fixed views in the same list are left out of every
	 * size compared.
	 */
	private List<HomeBlockView> blocks() {
		List<HomeBlockView> out = new ArrayList<HomeBlockView>();
		ViewGroup list = view(R.id.home_teaserlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof HomeBlockView) {
				out.add((HomeBlockView) list.getChildAt(i));
			}
		}
		return out;
	}

	/**
	 * Returns the first block whose homeblock_text equals the title exactly. If none matches, it
	 * throws an AssertionError naming the title.
	 */
	private HomeBlockView block(String title) {
		for (HomeBlockView b : blocks()) {
			if (title.equals(((TextView) b.findViewById(R.id.homeblock_text)).getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no home block " + title);
	}

	@Test
	public void homeShowsHeaderAndServerBlocksWhoseButtonOpensTheirList() {
		Account anna = account("anna");
		Account bob = account("bob");
		account("carl");
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(bob.id);
		signIn(anna);
		// bob is anna's friend and carl is not, so once the four blocks are in, the friends block
		// holds a single row for bob.
		waitFor("home blocks", () -> blocks().size() == 4);
		assertEquals(current.getString(R.string.home_hi, "anna"), ((TextView) view(R.id.home_hi)).getText().toString());

		HomeBlockView friends = block("Your friends");
		PeopleListItem row = (PeopleListItem) ((ViewGroup) friends.body.getChildAt(0)).getChildAt(0);
		assertEquals("bob", row.getUser().getNickname());
		assertEquals(1, ((ViewGroup) friends.body.getChildAt(0)).getChildCount());

		// The block's button is the last child of its body. It opens Home again on the people
		// pager, whose current page must carry the users_tab_hotties title.
		Button all = (Button) friends.body.getChildAt(friends.body.getChildCount() - 1);
		assertEquals("All friends", all.getText().toString());
		all.performClick();
		follow(HomeActivity.class);
		waitFor("friends tab", () -> current.findViewById(R.id.people_pager) != null);
		ViewPager pager = view(R.id.people_pager);
		assertEquals(current.getString(R.string.users_tab_hotties), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
	}

	@Test
	public void statusSwitchIsSavedOnTheServerAndReloadsTheBlocks() {
		Account anna = account("anna");
		signIn(anna);
		waitFor("home blocks", () -> blocks().size() > 0);
		List<HomeBlockView> before = blocks();
		View sw = view(R.id.home_switch);
		// A down and an up 50 ms apart at (5, 5) act on the switch as a tap would.
		long t = SystemClock.uptimeMillis();
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Saving is seen on the server: anna's userType masked with 393216 must equal 131072.
		waitFor("status saved", () -> (anna.userType & 393216) == 131072);
		// the reloaded blocks replace the old ones below the fixed views
		waitFor("blocks reloaded", () -> !blocks().contains(before.get(0)));
		// The reload replaces the blocks but keeps their number.
		assertEquals(before.size(), blocks().size());
		assertEquals(current.getString(R.string.user_mode_nonudes), ((TextView) view(R.id.home_status)).getText().toString());

		// the next sign-in shows the saved status
		closeApp();
		// Starting the app again, welcome_next leads to Home and a second login, which must show
		// the status the server saved.
		launch();
		click(R.id.welcome_next);
		follow(HomeActivity.class);
		waitFor("second login", () -> server.state.logins().size() == 2);
		waitFor("saved status shown", () -> current.getString(R.string.user_mode_nonudes)
				.equals(((TextView) view(R.id.home_status)).getText().toString()));
	}

	@Test
	public void ownPictureChosenOnHomeBecomesTheProfilePictureWhenRatedForIt() {
		Account anna = account("anna");
		// Two profile-album pictures: "Me" with ageRating 1, and "Beach" as created. The loop
		// tries Beach first, which the device refuses, then Me, which becomes the profile picture.
		MediaHandlers.Item rated = MediaHandlers.addPicture(anna, MediaHandlers.PROFILE_ALBUM, "Me", MediaTest.png(Color.GREEN));
		rated.ageRating = 1;
		MediaHandlers.addPicture(anna, MediaHandlers.PROFILE_ALBUM, "Beach", MediaTest.png(Color.BLUE));
		HomeActivity home = signIn(anna);
		// the private album's upload hint was shown its four times: the picker comes next
		AppConfig.setIntPref("uh-2", 4);
		waitFor("picture block", () -> blocks().size() > 0);
		for (String text : new String[] {"Beach", "Me"}) {
			block("Show yourself").findViewById(R.id.homeblick_noimage).performClick();
			((AlertDialog) dialog("camdia")).getListView().performItemClick(null, 2, 2);
			Activity choose = follow(ChooseUGCContentActivity.class);
			GridView pictures = view(R.id.chooseugccontent_list);
			waitFor("own pictures", () -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 2);
			// Adapter order is not assumed: the picture is matched by its text among the two.
			for (int i = 0; i < 2; i++) {
				if (text.equals(((MediaItem) pictures.getAdapter().getItem(i)).getText())) {
					pictures.performItemClick(pictures.getChildAt(i), i, i);
				}
			}
			// returnResult hands the picker's result to home, as when the picker finishes.
			returnResult(choose, home);
			if (text.equals("Beach")) {
				// a picture not rated for the erotic profile is refused on the device
				assertEquals(current.getString(R.string.manageimage_sexprofilepic_error), waitForNotice());
				assertFalse(server.state.received().contains(15177));
			}
		}
		// The server's photoId changes first; the user held by SessionManager follows later, hence
		// two separate waits.
		waitFor("profile picture set", () -> anna.photoId == rated.id);
		waitFor("own profile shows it", () -> SessionManager.getInstance().getUser().getPhotoId() == rated.id);
	}

	@Test
	public void inviteFromTheMenuSharesTheInviteText() {
		signIn(account("anna"));
		Toolbar toolbar = view(R.id.toolbar);
		// The invite item is only there, and visible, once the toolbar menu is built, so the test
		// waits for it.
		waitFor("invite entry", () -> toolbar.getMenu().findItem(R.id.menu_home_invite) != null
				&& toolbar.getMenu().findItem(R.id.menu_home_invite).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.menu_home_invite, 0);
		idle();
		// The share goes through a chooser started for a result; the ACTION_SEND inside carries
		// home_invite_message formatted with the app's name.
		Intent chooser = shadowOf(current).getNextStartedActivityForResult().intent;
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(current.getString(R.string.home_invite_message, current.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));
		// the share hands back no invitation ids: nothing goes to the server
		shadowOf(current).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		idle();
		assertFalse(server.state.received().contains(15210));
	}

	@Test
	public void drawerEntriesOpenTheirScreensAndTheRightDrawerListsThreads() {
		Account anna = account("anna");
		Account bob = account("bob");
		// bob's private message, sent before sign-in, gives the right drawer a thread to list.
		MessageHandlers.sendPrivate(server, bob, anna, "Hallo Anna");
		HomeActivity home = signIn(anna);
		openDrawerByToolbar();
		click(R.id.leftdrawer_help);
		// Help, settings and profile each start one Activity, read back from Robolectric's queue
		// of started activities. The own profile receives anna's id.
		assertEquals(InformationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		click(R.id.leftdrawer_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		click(R.id.leftdrawer_profile);
		Intent own = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), own.getComponent().getClassName());
		assertEquals(anna.id, own.getIntExtra("a.c.user_id", 0));

		Toolbar toolbar = view(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.menu_nc, 0);
		ListView threads = view(R.id.right_drawer_list);
		waitFor("thread of bob", () -> threads.getAdapter().getItem(0) instanceof ChatUser
				&& "bob".equals(((ChatUser) threads.getAdapter().getItem(0)).name));

		// the requests the app sends a second after its login are out first: sent after the logout,
		// their "not logged in" answer would sign the app in again
		waitFor("first requests", () -> server.state.received().contains(15196));
		// Leaving finishes Home and clears the user held by SessionManager.
		click(R.id.leftdrawer_leave);
		assertTrue(home.isFinishing());
		assertNull(SessionManager.getInstance().getUser());
	}
}
