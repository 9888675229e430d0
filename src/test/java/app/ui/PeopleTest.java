/*
 * Drives the people screens from sign-in under Robolectric: the people tabs, the detailed search
 * with its result list, the blocked-users list and the saved search profile. Each test seeds
 * accounts, profile values, visitors, friends, blocks or pictures through the stubserver handlers,
 * navigates with AppTest's methods, and then checks the nicks the people grid lists or what the
 * handlers stored. grid() chooses between the pager's current page and a screen's own grid, and
 * nicks() turns that grid into a comma-joined string for comparison. lookForWomen and clickText
 * operate the attribute group screen, finding its options by their shown text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.activities.SearchProfileGroupActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.HomeHandlers;
import stubserver.MediaHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** People lists, search, the search profile and the blocked users, against the stand-in server. */
public class PeopleTest extends AppTest {

	/** Runs a toolbar menu entry of the current screen; it must be shown. */
	private void menu(int id) {
		// The wait covers menus that are built or updated after the screen shows.
		// performIdentifierAction then runs the entry as if the user had picked it.
		Toolbar toolbar = view(R.id.toolbar);
		waitFor("menu entry", () -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isVisible());
		toolbar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The people grid shown: the one of the people pager's current page, or the screen's. */
	private GridView grid() {
		// findViewById is null on screens without the people pager, such as UserSearchActivity.
		// There the screen's own grid is used.
		ViewPager pager = current.findViewById(R.id.people_pager);
		if (pager != null) {
			View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
			return page.findViewById(R.id.peoplelist_grid);
		}
		return view(R.id.peoplelist_grid);
	}

	/** The nicks the people grid shows now. */
	private String nicks() {
		// Joins the Profile items' nicks in adapter order, with commas only between them.
		// Empty-state items are skipped, so a list with only the empty row gives "".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			Object item = grid().getAdapter().getItem(i);
			if (item instanceof Profile) {
				b.append(b.length() > 0 ? "," : "").append(((Profile) item).getNickname());
			}
		}
		return b.toString();
	}

	/**
	 * In the first attribute group of a search screen: looking for women, and if given the height
	 * range's bars at these percents of 140..210 cm.
	 */
	private void lookForWomen(Activity searchScreen, int... heightBars) {
		// The first attribute group's screen must be current for clickText and the two seek bars.
		// finish plus returnResult brings its result back to the calling search screen.
		ViewGroup groups = view(R.id.peoplesearch_attributegroups);
		waitFor("search groups", () -> groups.getChildCount() > 0);
		groups.getChildAt(0).performClick();
		Activity group = follow(SearchProfileGroupActivity.class);
		clickText("Frauen");
		if (heightBars.length > 0) {
			((SeekBar) view(R.id.profilesearchattribute_int_from)).setProgress(heightBars[0]);
			((SeekBar) view(R.id.profilesearchattribute_int_to)).setProgress(heightBars[1]);
		}
		group.finish();
		returnResult(group, searchScreen);
	}

	@Test
	public void peopleTabsListUsersOfTheServerAndARowOpensTheProfile() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		ProfileHandlers.of(ProfileHandlers.visitors, anna).add(bob.id); // bob opened anna's profile
		ProfileHandlers.of(ProfileHandlers.friends, carl).add(anna.id);
		ProfileHandlers.valuesOf(carl).put(301, 2); // carl is in the mood for talking
		ProfileHandlers.valuesOf(bob).put(301, 1); // bob's answer is "keine Angabe"
		bob.userType = 512; // verified
		MediaHandlers.addPicture(bob, MediaHandlers.PROFILE_ALBUM, "Beach", MediaTest.png(Color.BLUE));
		signIn(anna);
		openDrawerByToolbar();
		click(R.id.leftdrawer_users);
		waitFor("people pager", () -> shown(R.id.people_pager));
		ViewPager pager = view(R.id.people_pager);
		assertEquals(current.getString(R.string.users_tab_useronline), pager.getAdapter().getPageTitle(0));
		// With nobody online, the grid is expected to hold a single row: the empty-list text with
		// the default message.
		waitFor("online list loaded", () -> "".equals(nicks()) && grid().getAdapter().getCount() == 1
				&& ((TextView) grid().getChildAt(0).findViewById(R.id.emptylist_text)).getText().toString()
						.equals(current.getString(R.string.peoplelist_default_empty)));

		tab(pager, R.string.users_tab_visitor);
		waitFor("visitors listed", () -> "bob".equals(nicks()));
		tab(pager, R.string.users_tab_inthemood);
		waitFor("who is in the mood listed", () -> "carl".equals(nicks()));
		tab(pager, R.string.users_tab_wholikesme_flirter);
		waitFor("who made anna a friend listed", () -> "carl".equals(nicks()));
		tab(pager, R.string.users_tab_newbies);
		// The newbies tab is expected to list carl before bob. In bob's row (child 1), the count
		// shows his one Beach picture.
		waitFor("newbies listed", () -> "carl,bob".equals(nicks()));
		assertEquals("1", ((TextView) grid().getChildAt(1).findViewById(R.id.peoplelistitem_picCount)).getText().toString());
		assertTrue(grid().getChildAt(1).findViewById(R.id.user_symbol_verified).isSelected());
		// Opening bob's profile must record anna among bob's visitors on the server.
		grid().performItemClick(grid().getChildAt(1), 1, 1);
		ProfileActivity profile = follow(ProfileActivity.class);
		assertEquals(bob.id, profile.getIntent().getIntExtra("a.c.user_id", 0));
		waitFor("anna visited bob", () -> ProfileHandlers.of(ProfileHandlers.visitors, bob).contains(anna.id));
	}

	/** Shows the people pager's tab with that title. */
	private void tab(ViewPager pager, int title) {
		// Selects every page whose title matches, so the last match wins. If no title matches, the
		// pager stays where it was.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (current.getString(title).equals(pager.getAdapter().getPageTitle(i))) {
				pager.setCurrentItem(i);
			}
		}
	}

	@Test
	public void searchWithAFilterShowsTheMatchesAndANickWithoutMatchTheEmptyState() {
		Account anna = account("anna");
		account("bob").gender = 1;
		// Of the accounts, only bea is expected to match: dora's 185 lies above the 175 cm upper
		// bar, and bob and carl have gender set to 1.
		ProfileHandlers.valuesOf(account("bea")).put(HomeHandlers.HEIGHT, 165);
		account("carl").gender = 1;
		ProfileHandlers.valuesOf(account("dora")).put(HomeHandlers.HEIGHT, 185);
		signIn(anna);
		menu(R.id.menu_home_search);
		SearchActivity search = follow(SearchActivity.class);
		lookForWomen(search, 20, 50); // 154 to 175 cm
		click(R.id.detailedsearch_btn_search1);
		Activity results = follow(UserSearchActivity.class);
		waitFor("matches", () -> "bea".equals(nicks()));

		back(results, search);
		// The spaces around the nick are kept. No account is named zorro, so the empty state is
		// expected.
		type(R.id.detailedsearch_et_nickname, " zorro ");
		click(R.id.detailedsearch_btn_search2);
		follow(UserSearchActivity.class);
		waitFor("empty state", () -> shown(R.id.peoplelist_seebelow));
		assertEquals(current.getString(R.string.usersearch_nomatch),
				((TextView) view(R.id.seebelow_text)).getText().toString());
		assertEquals("", nicks());
		// The save-search button must stay hidden when nothing matched.
		assertFalse(shown(R.id.peoplelist_searchsave));
	}

	@Test
	public void blockedUsersListUnblocksFromTheProfile() {
		Account anna = account("anna");
		Account bob = account("bob");
		ProfileHandlers.of(ProfileHandlers.blocks, anna).add(bob.id);
		signIn(anna);
		openDrawerByToolbar();
		click(R.id.leftdrawer_users);
		waitFor("people pager", () -> shown(R.id.people_pager));
		menu(R.id.menu_blockedusers);
		Activity list = follow(UserSearchActivity.class);
		waitFor("blocked listed", () -> "bob".equals(nicks()));
		grid().performItemClick(grid().getChildAt(0), 0, 0);
		Activity profile = follow(ProfileActivity.class);
		menu(R.id.menu_profile_block_off);
		// Unblocking from the profile's menu must remove bob from anna's blocks on the server.
		waitFor("unblocked on the server", () -> !ProfileHandlers.of(ProfileHandlers.blocks, anna).contains(bob.id));
		back(profile, list);
		// Back on the list, the grid is expected to hold only its single empty row.
		waitFor("list empty", () -> "".equals(nicks()) && grid().getAdapter().getCount() == 1);
	}

	@Test
	public void searchProfileGroupIsEditedAndSaved() {
		Account anna = account("anna");
		signIn(anna);
		click(R.id.home_editprofile);
		follow(EditProfileActivity.class);
		click(R.id.edit_search_profile);
		Activity searchProfile = follow(SearchProfileActivity.class);
		lookForWomen(searchProfile);
		click(R.id.actionbar_done);
		waitFor("search profile saved", () -> HomeHandlers.searchProfiles.containsKey(anna.id));
		// Choosing "Frauen" is expected to store the value 1 << 3, which is 8, under LOOKING_FOR
		// in anna's saved search profile.
		assertEquals(1 << 3, (int) HomeHandlers.searchProfiles.get(anna.id).options.get(HomeHandlers.LOOKING_FOR));
		waitFor("screen closed", () -> searchProfile.isFinishing());
	}

	/** Clicks the nearest clickable view of the row that shows the text on the current screen. */
	private void clickText(String text) {
		View[] found = new View[1];
		// Waits until some view on the current screen shows exactly the text, keeping it in a
		// one-element array.
		waitFor("text " + text, () -> (found[0] = find(current.getWindow().getDecorView(), text)) != null);
		View target = null;
		// Climbs from the text view through its parents. At each level the first view in that
		// subtree with a click listener is taken, so the clicked view can be a sibling of the text
		// rather than its ancestor.
		for (View v = found[0]; target == null; v = (View) v.getParent()) {
			target = find(v, null);
		}
		target.performClick();
		idle();
	}

	/** The first view under v that shows the text, or (text null) that has a click listener. */
	private static View find(View v, String text) {
		// With text given, matches only a TextView whose text equals it exactly. With null,
		// matches any view that has click listeners. The search is depth-first, starting with v
		// itself.
		if (text != null ? v instanceof TextView && text.equals(((TextView) v).getText().toString()) : v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
