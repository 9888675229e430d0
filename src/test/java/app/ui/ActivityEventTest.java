/*
 * Drives the activity-event screens end to end against the stub server. Each test creates accounts
 * and events through EventHandlers, signs in, acts on real views, and then checks both the
 * server's event state and the rows shown. The list field holds the RecyclerView being checked:
 * openEvents and the waiting conditions set it, and row, title and action read it, so those
 * helpers only work once a list has been found. Popup menus and dialog fields are located by
 * walking view trees with find and findAll.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.billing.ProfileListCache;
import app.model.ConnectionUser;
import at.meldalin.quatscha.views.ActivityEventTeaserView;
import at.meldalin.quatscha.views.NewsActivityRow;

import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.EventHandlers;
import testsupport.AppTest;

/** Activity events: the events tab, creating and editing, interest, invitations, reports, teasers. */
public class ActivityEventTest extends AppTest {

	/**
	 * Reassigned whenever a test switches tab or screen, so later rows are read from the new list.
	 */
	private RecyclerView list;

	/** Opens the events tab through the drawer and waits for the first tab's list. */
	private void openEvents(HomeActivity home, int count) {
		// Clicking this drawer entry switches the home screen to the events tab.
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_activity));
		waitFor("events listed", () -> {
			list = current.findViewById(R.id.list);
			// Passes only once the list exists, has an adapter and holds exactly count rows. A
			// partly loaded list fails it.
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
		});
	}

	/** The row of the list at this position, laid out. */
	private View row(int position) {
		// A RecyclerView has view holders only for laid-out rows, so the position must be bound
		// before its view is read.
		waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.ae_title)).getText().toString();
	}

	/** Clicks the entry of the popup menu shown now. */
	private void menuItem(String title) {
		// idle runs first, so the popup opened by the preceding click exists before the latest
		// popup window is read.
		idle();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertNotNull("popup menu", popup);
		ListView items = findList(popup.getContentView());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are matched by the text of each menu item's title.
			if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
				// The view passed in is made fresh by the adapter for that position, only so
				// performItemClick has one.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	private static ListView findList(View v) {
		return find(v, ListView.class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		// Depth first in child order, with each view checked before its children. The first match
		// wins, and the root itself can be the result.
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T l = find(((ViewGroup) v).getChildAt(i), type);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test
	public void eventsTabListsTheServersEventsAndFiltersThemByCategory() {
		Account anna = account("anna");
		Account bob = account("bob");
		EventHandlers.create(bob, "Coffee at noon", 3, 0);
		EventHandlers.create(bob, "Football", 7, 1);
		EventHandlers.create(anna, "My own", 3, 0);
		// The first tab is expected to leave out the signed-in user's own events, so two of the
		// three created are listed.
		HomeActivity home = signIn(anna);
		openEvents(home, 2);

		click(R.id.sort);
		View sort = dialog("sort").findViewById(R.id.aesort_filter);
		((RadioButton) sort.findViewById(7)).setChecked(true);
		sort.getRootView().findViewById(R.id.aesort_action).performClick();
		waitFor("filtered", () -> list.getAdapter().getItemCount() == 1);
		assertEquals("Football", title(0));

		// the owner's nick opens his profile, which lists his events
		row(0).findViewById(R.id.ae_ownerNick).performClick();
		follow(ProfileActivity.class);
		waitFor("bob's events on his profile", () -> {
			ViewGroup events = current.findViewById(R.id.profileinfo_activities_list);
			// Both of bob's events are expected on his profile, even though the tab above was
			// filtered to one.
			return events != null && events.isShown() && events.getChildCount() == 2;
		});
	}

	@Test
	public void createdEventInvitesUsersIsListedAsOwnAndCanBeEdited() {
		Account anna = account("anna");
		Account bob = account("bob");
		HomeActivity home = signIn(anna);
		openEvents(home, 0);
		shadowOf(home).clickMenuItem(R.id.menu_addcontent);
		follow(CreateActivityEventActivity.class);
		click(R.id.cae_label_cat);
		// Clicking the category label opens a help dialog, which is closed before typing.
		dialog("help").dismiss();
		type(R.id.cae_title, "Running in the park");
		type(R.id.cae_time, "Sunday 9:00");
		type(R.id.cae_desc, "An easy 10 km");
		((Spinner) view(R.id.cae_categories)).setSelection(2);
		click(R.id.cae_send);

		follow(UserSelectActivity.class);
		ListView candidates = view(R.id.userselect_candidates);
		// Bob is the only other account, so one candidate is expected.
		waitFor("candidates", () -> candidates.getCount() == 1);
		candidates.performItemClick(candidates.getAdapter().getView(0, null, candidates), 0, 0);
		click(R.id.userselect_send);
		EventHandlers.Event created = EventHandlers.events.get(0);
		// The invitation shows in the server's states map as value 2 for bob.
		waitFor("invitation", () -> Integer.valueOf(2).equals(created.states.get(bob.id)));
		assertEquals(7, created.categoryId);
		assertEquals("Sunday 9:00", created.time);

		// the app shows the own list with the new event
		home = follow(HomeActivity.class);
		// After saving, home is expected to show the new event as the single row of the list in
		// view.
		waitFor("own events", () -> {
			list = current.findViewById(R.id.list);
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
		});
		assertEquals("Running in the park", title(0));

		row(0).findViewById(R.id.ae_menu).performClick();
		// Edit reopens the creation screen. Only the title changes, and the server's event must
		// follow it.
		menuItem("Edit");
		follow(CreateActivityEventActivity.class);
		type(R.id.cae_title, "Running by the river");
		click(R.id.cae_send);
		waitFor("edited", () -> created.title.equals("Running by the river"));
	}

	/** The list of the tab shown now. */
	private RecyclerView visibleList() {
		ViewPager pager = view(R.id.pager);
		// Searches the current page's fragment view. The result stays null until that tab's list
		// exists and has an adapter, so it can serve directly in a waiting condition.
		View tab = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		RecyclerView l = tab == null ? null : tab.findViewById(R.id.list);
		return l != null && l.getAdapter() != null ? l : null;
	}

	private Button action(int position) {
		return row(position).findViewById(R.id.ae_action);
	}

	@Test
	public void noNewEventOnceTheServersLimitOfOwnEventsIsReached() {
		Account anna = account("anna");
		// Anna's own events fill up to the server's limit, while her first tab stays empty.
		for (int i = 1; i <= EventHandlers.maxOwnEvents; i++) {
			EventHandlers.create(anna, "Mine " + i, 3, 0);
		}
		HomeActivity home = signIn(anna);
		openEvents(home, 0);
		// The add click is held back until ProfileListCache has a list under key 3.
		waitFor("own list loaded", () -> ProfileListCache.getList(3) != null);
		shadowOf(home).clickMenuItem(R.id.menu_addcontent);
		assertEquals("You already have 3 activities. You cannot create more.", waitForNotice());
		// The notice comes instead of the creation screen: no activity may be started.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void interestInSomeonesEventIsAskedAndWithdrawn() {
		Account anna = account("anna");
		Account bob = account("bob");
		EventHandlers.Event coffee = EventHandlers.create(bob, "Coffee at noon", 3, 0);
		HomeActivity home = signIn(anna);
		openEvents(home, 1);
		assertEquals("I'm in", action(0).getText().toString());
		action(0).performClick();
		waitFor("interest", () -> Integer.valueOf(1).equals(coffee.states.get(anna.id)));
		waitFor("asked", () -> list.getAdapter().getItemCount() == 1 && "Withdraw".equals(action(0).getText().toString()));


		// withdrawn again
		action(0).performClick();
		// Withdrawing removes anna's entry from the states map rather than setting another value.
		waitFor("withdrawn", () -> !coffee.states.containsKey(anna.id) && "I'm in".equals(action(0).getText().toString()));
	}

	@Test
	public void ownerAcceptsAndDeclinesRequestsFromTheEventsList() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		EventHandlers.Event coffee = EventHandlers.create(bob, "Coffee at noon", 3, 0);
		// Anna and carl already have state 1, so bob's event has two people waiting.
		coffee.states.put(anna.id, 1);
		coffee.states.put(carl.id, 1);
		HomeActivity home = signIn(bob);
		openEvents(home, 0);
		((ViewPager) view(R.id.pager)).setCurrentItem(3, false);
		waitFor("own event", () -> (list = visibleList()) != null && list.getAdapter().getItemCount() == 1);
		row(0).findViewById(R.id.ae_edit).performClick();
		follow(UserSearchActivity.class);
		GridView users = view(R.id.peoplelist_grid);
		waitFor("requests", () -> users.getCount() == 2);
		users.getAdapter().getView(0, null, users).findViewById(R.id.peoplelistitem_accept).performClick();
		// Accepting anna must set state 3 both on the server and in the grid's item.
		waitFor("accepted", () -> Integer.valueOf(3).equals(coffee.states.get(anna.id))
				&& ((ConnectionUser) users.getAdapter().getItem(0)).state == 3);

		// carl is declined with a reason
		users.getAdapter().getView(1, null, users).findViewById(R.id.peoplelistitem_reject).performClick();
		// The reason dialog is looked up with an empty name, and its only text field receives the
		// reason.
		AlertDialog reason = (AlertDialog) dialog("");
		find(reason.getWindow().getDecorView(), EditText.class).setText("Sorry, full");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Declining carl with a reason must set state 4 on both sides.
		waitFor("declined", () -> Integer.valueOf(4).equals(coffee.states.get(carl.id))
				&& ((ConnectionUser) users.getAdapter().getItem(1)).state == 4);
	}

	@Test
	public void someonesEventIsReportedAndAnOwnEventDeleted() {
		Account anna = account("anna");
		Account bob = account("bob");
		EventHandlers.Event coffee = EventHandlers.create(bob, "Coffee at noon", 3, 0);
		EventHandlers.Event mine = EventHandlers.create(anna, "Cinema", 1, 0);
		HomeActivity home = signIn(anna);
		openEvents(home, 1);
		row(0).findViewById(R.id.ae_menu).performClick();
		menuItem("Report activity");
		AlertDialog report = (AlertDialog) dialog("report");
		find(report.getWindow().getDecorView(), EditText.class).setText("spam");
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server records the report as the reporter's nick, a colon and the text.
		waitFor("report", () -> coffee.reports.contains("anna: spam"));

		((ViewPager) view(R.id.pager)).setCurrentItem(3, false);
		// The own-events page holds only Cinema, since bob's event is not anna's.
		waitFor("own event", () -> (list = visibleList()) != null && list.getAdapter().getItemCount() == 1);
		row(0).findViewById(R.id.ae_menu).performClick();
		menuItem("Delete activity");
		((AlertDialog) dialog("delete")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting must remove the event from the server and its row from the list.
		waitFor("deleted", () -> EventHandlers.byId(mine.id) == null && list.getAdapter().getItemCount() == 0);
	}

	@Test
	public void eventTeaserOnHomeOpensTheEventInTheEventsTab() {
		Account anna = account("anna");
		Account bob = account("bob");
		// Eight events give the home teaser block more than the three it shows.
		for (int i = 1; i <= 8; i++) {
			EventHandlers.create(bob, "Event " + i, 3, 0);
		}
		signIn(anna);
		// the home block shows the three newest: 8, 7, 6
		List<ActivityEventTeaserView> teasers = new ArrayList<>();
		waitFor("teasers", () -> findAll(current.getWindow().getDecorView(), ActivityEventTeaserView.class, teasers).size() == 3);
		// Teaser titles carry " [Wien]" after the name, unlike the list titles checked below.
		assertEquals("Event 6 [Wien]", ((TextView) teasers.get(2).findViewById(R.id.ae_teaser_title)).getText().toString());
		teasers.get(2).performClick();

		follow(HomeActivity.class);
		waitFor("events tab", () -> shown(R.id.pager) && (list = visibleList()) != null && list.getAdapter().getItemCount() == 8);
		// The teaser is expected to open pager page 0, scrolled so that Event 6 is the first
		// visible row, past position 0.
		assertEquals(0, ((ViewPager) view(R.id.pager)).getCurrentItem());
		waitFor("scrolled to the event", () -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
		assertEquals("Event 6", title(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition()));
		// No notice may appear on the way.
		assertEquals(null, notice());
	}

	@Test
	public void eventNewsInTheNewsTabOpensTheEvent() {
		Account anna = account("anna");
		Account bob = account("bob");
		EventHandlers.Event football = EventHandlers.create(bob, "Football", 7, 0);
		// bob declines anna's request: the server's news of it
		football.states.put(anna.id, 1);
		EventHandlers.answer(server, football, bob, anna, 2);
		HomeActivity home = signIn(anna);
		// This drawer entry shows the news.
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_notifications));
		List<NewsActivityRow> rows = new ArrayList<>();
		// A single NewsActivityRow is expected: the news of bob's answer.
		waitFor("event news", () -> findAll(current.getWindow().getDecorView(), NewsActivityRow.class, rows).size() == 1);
		rows.get(0).findViewById(R.id.newspicandicon_actionbutton).performClick();

		follow(HomeActivity.class);
		// kind 27 opens the events the user takes part in (or all events), with the event in view
		waitFor("events tab", () -> shown(R.id.pager) && (list = visibleList()) != null && list.getAdapter().getItemCount() == 1);
		assertEquals("Football", title(0));
		assertEquals(null, notice());
	}

	/**
	 * Collects every view of the given type without searching inside a match, appending to found
	 * in depth-first order.
	 */
	private static <T extends View> List<T> findAll(View v, Class<T> type, List<T> found) {
		if (v == null) {
			return found;
		}
		// A scan started at a root view clears found first. The same list can therefore be passed
		// on every retry of a waiting condition and holds only the latest scan.
		if (found == null || v.getRootView() == v) {
			found.clear();
		}
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				findAll(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
		return found;
	}
}
