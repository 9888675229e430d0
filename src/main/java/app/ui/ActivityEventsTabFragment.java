/*
 * Hosts a four-tab ViewPager of event lists, building each tab's ActivityEventsFragment lazily
 * through the inner pager adapter. onCreateView reads an event id and preferred tab from the
 * arguments before setupTabs runs, because getItem hands that event id only to the tab whose id
 * matches the resolved tab. The tabs array is shared by the fragment and its adapter, and
 * onDestroy empties it so the adapter then reports no pages. The options menu also opens event
 * creation, but only while the ProfileListCache limit check allows it.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;
import app.billing.Logger;
import app.billing.ProfileListCache;
import app.util.UiHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import com.google.android.material.tabs.TabLayout;

public class ActivityEventsTabFragment extends BaseFragment {

	private ViewPager pager;
	private TabLayout tabLayout;
	private TabsPagerAdapter adapter;
	private TabInfo[] tabs = null;
	private int eventId = -1;
	private int eventTab = 0;

	/**
	 * Maps a tab id to its position in tabs and falls back to the first tab when none matches, so
	 * an unknown id such as 7 selects position 0; because ids 0 to 3 are assigned in order, the
	 * index equals the id.
	 */
	private int findTabIndex (int tabId) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].tabId == tabId) {
				return i;
			}
		}
		return 0;
	}

	private void setupTabs () {

		tabs = new TabInfo[4];
		tabs[0] = new TabInfo(getString(R.string.activityevent_tab1), 0);
		tabs[1] = new TabInfo(getString(R.string.activityevent_tab2), 1);
		tabs[2] = new TabInfo(getString(R.string.activityevent_tab3), 2);
		tabs[3] = new TabInfo(getString(R.string.activityevent_tab4), 3);

		// A new adapter is made on every call, and it reads the shared tabs array built just
		// above.
		adapter = new TabsPagerAdapter(getChildFragmentManager());
		if (this.pager != null) {
			// Keeps one page on each side of the current one alive.
			this.pager.setOffscreenPageLimit(1);

			this.pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));
			// An adapter is attached and linked to the tab strip only once; on later calls the
			// existing pages are refreshed instead.
			if (this.pager.getAdapter() == null) {
				this.pager.setAdapter(this.adapter);
				this.tabLayout.setupWithViewPager(this.pager);
			}
			else {
				adapter.notifyDataSetChanged();
			}

			this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int i) {
					// clear leftover child views shortly after the page changed
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								pager.clearDisappearingChildren();
							}
							catch (Exception exc) {
								Logger.logError("", exc);
							}
						}
					}, 200L);

					// Reports the selected tab's id, not its position, to analytics.
					QuatschaApp.trackEvent("activityevent", "select_" + tabs[i].tabId, "", 0L);
				}
			});
			Bundle args = getArguments();
			// Jumps to the requested tab without animation only when arguments were passed;
			// otherwise the first tab stays selected and its selection is reported here, since
			// onPageSelected does not fire for the initial page.
			if (args != null && !args.isEmpty()) {
				try {
					this.pager.setCurrentItem(this.findTabIndex(this.eventTab), false);
				}
				catch (Exception e){
					Logger.logError("", e);
				}
			}
			else {
				try {
					QuatschaApp.trackEvent("activityevent", "select_" + this.tabs[0].tabId, "", 0L);
				}
				catch (Exception e){

				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UiHelper.updateBannerVisibility(newConfig, this.getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activityevents, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_activityeventstab, container, false);

		this.pager = (ViewPager) rootView.findViewById(R.id.pager);
		this.tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

		if (getArguments() != null) {
			// A missing event id reads as -1 and a missing tab as 0, so with no arguments the
			// first tab opens with no event.
			this.eventId = getArguments().getInt("a.c.event_id", -1);
			this.eventTab = getArguments().getInt("a.c.eventtab", 0);
			// Only a positive event id replaces the requested tab with the one
			// ProfileListCache.findAvailableOption returns; this must happen before setupTabs,
			// whose pages read eventTab.
			if (eventId > 0) {
				eventTab = ProfileListCache.findAvailableOption(eventId, eventTab);
			}
		}

		this.setupTabs();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.tabs != null) {
			for (TabInfo t : this.tabs) {
				if (t != null && t.fragment != null) {
					t.fragment.onEventsCleared();
					t.fragment = null;
				}
			}
		}
		// Tab fragments are notified and released before tabs is nulled. After that, getCount() reports
		// zero pages.
		this.tabs = null;

		// The refresh is posted to the handler rather than run inline, and it runs after tabs has
		// been cleared, so the adapter then sees a count of zero.
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_addcontent) {

			// Creation is refused when the current category is positive and no greater than the
			// entry count; for example, category 3 with 5 entries shows the limit error, while
			// category 0 always opens the creation screen.
			if (ProfileListCache.getCurrentCategory() > 0 && ProfileListCache.getCurrentCategory() <= ProfileListCache.countEntries()) {
				InAppNotificationView.InAppNotification.showErrorText(getString(R.string.activityevent_maxerror, ProfileListCache.countEntries()));
				QuatschaApp.trackEvent("activityevent", "startCreate_maxReached", "", 0L);
			}
			else {
				startActivity(new Intent(this.getContext(), CreateActivityEventActivity.class));
				QuatschaApp.trackEvent("activityevent", "startCreate", "", 0L);
			}


			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		UiHelper.removeBanner(this.getActivity());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		UiHelper.showBanner(this.getActivity(), "activityevents");
	}

	@Override
	public void onStop() {
		super.onStop();

		if (this.pager != null) {
			this.pager.clearDisappearingChildren();
		}
	}

	public class TabsPagerAdapter extends FragmentStatePagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs == null ? 0 : tabs.length;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returns PagerAdapter.POSITION_NONE for every page, so each notifyDataSetChanged
			// makes the pager drop and re-request all its pages instead of keeping the old ones.
			return -2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position].title;
		}

		@Override
		public Fragment getItem(int position) {

			// Each tab's fragment is created once and cached in its TabInfo, so later calls for
			// the same position return the same instance until onDestroy releases it.
			if (tabs[position].fragment == null) {
				tabs[position].fragment = new ActivityEventsFragment();

				Bundle bundle = new Bundle();
				bundle.putInt("a.c.List", tabs[position].tabId);
				// Only the tab whose id equals eventTab receives the event id; for example, with
				// eventTab 2 the tab at position 2 gets it and the other three get just their list
				// id.
				if (eventTab == tabs[position].tabId) {
					bundle.putInt("a.c.event_id", eventId);
				}
				tabs[position].fragment.setArguments(bundle);
			}

			return tabs[position].fragment;
		}
	}

	/**
	 * Holds one tab's title, its id (passed to the page as its list type) and its lazily created
	 * page fragment.
	 */
	class TabInfo {
		private String title;
		private int tabId;
		private ActivityEventsFragment fragment;

		public TabInfo(String title, int tabId) {
			this.title = title;
			this.tabId = tabId;
		}
	}
}
