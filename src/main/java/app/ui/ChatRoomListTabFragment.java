/*
 * Shows a pager of four chat-room-list tabs, each page a RoomListFragment that the adapter creates
 * on first use with the tab's filter value as its argument. onCreateView finds the pager and tab
 * strip, then setupTabs builds the tabs, attaches the adapter, jumps to the tab named by the
 * "a.c.chatlist_filter" argument and reports each tab selection through trackEvent. A banner is
 * shown in onResume and removed in onPause, and the options menu opens room creation. onDestroy
 * resets the created tab fragments and nulls the tab array, which drops the adapter's count to
 * zero.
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
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.erotiknd.R;

import com.google.android.material.tabs.TabLayout;

public class ChatRoomListTabFragment extends BaseFragment {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private RoomTabAdapter adapter;
	
	private RoomTab[] tabs = null;


	/**
	 * Linear search by filter value rather than position; a value no tab carries falls back to
	 * index 0, the "all" tab. Example: filter 3 returns 1, the friends tab.
	 */
	private int findTabIndex(int filterid) {
		for(int i = 0; i < tabs.length; i++) {
			if(tabs[i].filterType == filterid) {
				return i;
			}
		}
		
		return 0;
	}


	/**
	 * Creates the filter tabs and connects the pager with its adapter.
	 */
	private void setupTabs() {
		// Filter values do not follow tab order (positions 1, 2, 3 carry 3, 1, 2), so lookups and
		// tracking use filterType and never the position.
		tabs = new RoomTab[4];
		tabs[0] = new RoomTab(getString(R.string.chatroomlist_all), 0);
		tabs[1] = new RoomTab(getString(R.string.chatroomlist_friends), 3);
		tabs[2] = new RoomTab(getString(R.string.chatroomlist_my), 1);
		tabs[3] = new RoomTab(getString(R.string.chatroomlist_invitation), 2);

		adapter = new RoomTabAdapter(getChildFragmentManager());
		
		if(viewPager != null) {
			viewPager.setOffscreenPageLimit(1);

			viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

			// The tab strip is bound to the pager only when an adapter is first attached.
			if(viewPager.getAdapter() == null) {
				viewPager.setAdapter(adapter);
				tabLayout.setupWithViewPager(viewPager);
				
			} else {
				adapter.notifyDataSetChanged();
			}
			
			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// 200 ms after a page switch, any views still animating out are dropped; a
					// failure there is only logged.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								viewPager.clearDisappearingChildren();
							} catch(Exception e) {
								Logger.logError("", e);
							}
						}
					}, 200);

					// The label uses the filter value: selecting position 1 sends "select_3".
					QuatschaApp.trackEvent("roomlist", "select_" + tabs[position].filterType, "", 0);
				}
			});
		}
		
		Bundle args = getArguments();
		if(args != null && !args.isEmpty()) {
			try {
				// A missing key yields 0, which maps to the first tab; setCurrentItem with false
				// jumps there without scrolling, and any failure is logged.
				int pos = findTabIndex(args.getInt("a.c.chatlist_filter", 0));
				viewPager.setCurrentItem(pos, false);
			} catch(Exception e) {
				Logger.logError("", e);
			}
		} else {
			try {
				// With no arguments, the first tab's selection is reported here directly.
				QuatschaApp.trackEvent("roomlist", "select_" + tabs[0].filterType, "", 0);
			} catch(Exception e) {}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		UiHelper.updateBannerVisibility(newConfig, getActivity());
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.chatroomlist, menu);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chatroomlisttab, container, false);
		
		viewPager = (ViewPager)v.findViewById(R.id.pager);
		tabLayout = (TabLayout)v.findViewById(R.id.tabs);
		
		setupTabs();
		
		return v;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each tab fragment that was created is reset and its reference dropped, so no tab keeps a
		// fragment after destruction.
		if(tabs != null) {
			for(RoomTab t : tabs) {
				if(t != null && t.fragment != null) {
					t.fragment.reset();
					t.fragment = null;
				}
			}
		}
		
		tabs = null;
		
		// Posted rather than run inline, and failures are only printed. With tabs now null, getCount()
		// yields 0.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Opens room creation and tracks it, then still hands the item to the superclass and
		// returns that result.
		if(id == R.id.menu_addroom) {
			Intent intent = new Intent(getActivity(), CreateChatRoomActivity.class);
			startActivity(intent);

			QuatschaApp.trackEvent("roomlist", "addRoom", "", 0);
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPause() {
		UiHelper.removeBanner(getActivity());

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		UiHelper.showBanner(getActivity(), "chatrooms");
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if(viewPager != null) {
			viewPager.clearDisappearingChildren();
		}
	}


	/**
	 * Per-tab state: the visible title, the filter value passed to the page, and the page fragment
	 * once getItem has made it.
	 */
	class RoomTab {
		private RoomListFragment fragment;
		private String title;
		private int filterType;
		
		public RoomTab(String t, int filter) {
			title = t;
			filterType = filter;
		}
	}
	

	public class RoomTabAdapter extends FragmentStatePagerAdapter {
		
		public RoomTabAdapter(FragmentManager fm) {
		    super(fm);
		}
		
		@Override
		public int getCount() {
			return tabs == null ? 0 : tabs.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position].title;
		}

		/**
		 * -2 is PagerAdapter.POSITION_NONE, so on every notifyDataSetChanged the pager treats each
		 * current page as gone and asks for it again.
		 */
		@Override
		public int getItemPosition(Object object) {
		    return -2;
		}
		
		@Override
		public Fragment getItem(int pos) {
			// The fragment is cached on the tab, so later calls for the same position return the
			// same instance with its "a.c.List" filter argument.
			if(tabs[pos].fragment == null) {
				tabs[pos].fragment = new RoomListFragment();
				Bundle b = new Bundle();
				b.putInt("a.c.List", tabs[pos].filterType);

				tabs[pos].fragment.setArguments(b);
			}
			
			return tabs[pos].fragment;
		}
	}
}
