package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.HomeBlockView;
import at.meldalin.quatscha.views.PeopleListItem;
import stubserver.Account;
import stubserver.MessageHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** Home dashboard: header, status switch, the server's blocks and their buttons. */
public class HomeTest extends AppTest {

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

	private HomeBlockView block(String title) {
		for (HomeBlockView b : blocks()) {
			if (title.equals(((TextView) b.findViewById(R.id.homeblock_text)).getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no home block " + title);
	}

	@Test
	public void homeShowsHeaderAndServerBlocksWhoseButtonOpensTheirList() throws Exception {
		Account anna = account("anna");
		Account bob = account("bob");
		account("carl");
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(bob.id);
		signIn(anna);
		waitFor("home blocks", () -> blocks().size() == 4);
		assertEquals(current.getString(R.string.home_hi, "anna"), ((TextView) view(R.id.home_hi)).getText().toString());

		HomeBlockView friends = block("Your friends");
		PeopleListItem row = (PeopleListItem) ((ViewGroup) friends.body.getChildAt(0)).getChildAt(0);
		assertEquals("bob", row.getUser().getNickname());
		assertEquals(1, ((ViewGroup) friends.body.getChildAt(0)).getChildCount());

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
		int loads = count(15161);
		View sw = view(R.id.home_switch);
		long t = SystemClock.uptimeMillis();
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor("status saved", () -> (anna.userType & 393216) == 131072);
		waitFor("blocks reloaded", () -> count(15161) > loads);
		assertEquals(current.getString(R.string.user_mode_nonudes), ((TextView) view(R.id.home_status)).getText().toString());
	}

	@Test
	public void inviteFromTheMenuSharesTheInviteText() {
		signIn(account("anna"));
		Toolbar toolbar = view(R.id.toolbar);
		waitFor("invite entry", () -> toolbar.getMenu().findItem(R.id.menu_home_invite) != null
				&& toolbar.getMenu().findItem(R.id.menu_home_invite).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.menu_home_invite, 0);
		idle();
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
		MessageHandlers.sendPrivate(server, bob, anna, "Hallo Anna");
		HomeActivity home = signIn(anna);
		openDrawerByToolbar();
		click(R.id.leftdrawer_help);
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

		click(R.id.leftdrawer_leave);
		assertTrue(home.isFinishing());
		waitFor("logged out", () -> server.state.received().contains(15184));
	}

	private int count(int opcode) {
		int n = 0;
		for (int o : server.state.received()) {
			n += o == opcode ? 1 : 0;
		}
		return n;
	}
}
