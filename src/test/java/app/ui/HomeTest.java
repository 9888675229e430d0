package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.HomeBlockView;
import at.meldalin.quatscha.views.PeopleListItem;
import stubserver.Account;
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

	private int count(int opcode) {
		int n = 0;
		for (int o : server.state.received()) {
			n += o == opcode ? 1 : 0;
		}
		return n;
	}
}
