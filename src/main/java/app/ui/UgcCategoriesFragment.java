/*
 * Shows a pager of category tabs built from FriendListCache entries, one tab per entry's name and
 * id, each page a CategoryFragment made on first use. setupTabs runs on every onResume: it
 * rebuilds the tab array, keeps an adapter the pager already has, swaps in a new page listener for
 * tracking, and picks the tab named by the "a.c.categoryid" argument. With no cached entries a
 * single fallback tab with id -1007 is used. onDestroy clears the created page fragments and nulls
 * the array so the adapter reports zero pages.
 */
package app.ui;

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
import app.billing.FriendListCache;
import app.billing.Logger;
import app.billing.SessionManager;
import app.model.ContactEntry;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class UgcCategoriesFragment extends BaseFragment {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private CategoryTabAdapter adapter;
	private ViewPager.OnPageChangeListener pageListener;

	private CategoryTab[] categories = null;

	/**
	 * Linear search by category id; an id no tab carries falls back to index 0.
	 */
	private int findCategoryIndex(int categoryId) {
		for(int i = 0; i < categories.length; i++) {
			if(categories[i].categoryId == categoryId) {
				return i;
			}
		}

		return 0;
	}


	/**
	 * Creates one tab per category and connects the pager with its adapter.
	 */
	private void setupTabs() {
		ArrayList<ContactEntry> catList = FriendListCache.getInstance().getItems();
		if(catList != null && catList.size() > 0) {
			// True only when the user's flags equal this exact value, not when they merely contain
			// it.
			boolean isModerator = SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().getFlags() == 393216;
			boolean hasFavorites = false;
			for(ContactEntry e : catList) {
				// Any entry with id -1012 sets hasFavorites.
				if(e.id == -1012) {
					hasFavorites = true;
				}
			}
			// That entry is dropped only for users who fail the flag test above.
			boolean excludeFavorites = !isModerator && hasFavorites;

			// The array is one shorter when the entry is skipped: five cached entries with one
			// such id give four tabs.
			categories = new CategoryTab[excludeFavorites ? catList.size() - 1 : catList.size()];
			int idx = 0;
			for(ContactEntry e : catList) {
				if(excludeFavorites && e.id == -1012) continue;

				categories[idx] = new CategoryTab(e.name, e.id);
				idx++;
			}
		} else {
			// A null or empty cache still yields one tab, with an empty title and id -1007.
			categories = new CategoryTab[1];
			categories[0] = new CategoryTab("", -1007);
		}

		adapter = new CategoryTabAdapter(getChildFragmentManager());

		if(viewPager != null) {
			// Each call builds a new adapter, but it is only attached when the pager has none yet;
			// otherwise the attached one is kept and notified.
			viewPager.setOffscreenPageLimit(1);

			viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

			if(viewPager.getAdapter() == null) {
				viewPager.setAdapter(adapter);
				tabLayout.setupWithViewPager(viewPager);

			} else {
				adapter = (CategoryTabAdapter) viewPager.getAdapter();
				adapter.notifyDataSetChanged();
			}

			// setupTabs runs on each resume, so the previous listener is removed before the new
			// one is added, leaving one tracking listener.
			viewPager.removeOnPageChangeListener(pageListener);
			pageListener = new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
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

					// The label uses the category id of the selected position, read from the
					// current array.
					QuatschaApp.trackEvent("ugccategories", "select_" + categories[position].categoryId, "", 0);
				}
			};
			viewPager.addOnPageChangeListener(pageListener);
		}

		Bundle args = getArguments();
		if(args != null && !args.isEmpty()) {
			try {
				// The default matches the fallback tab's id; an unmatched id lands on index 0, and
				// any failure is logged.
				int pos = findCategoryIndex(args.getInt("a.c.categoryid", -1007));
				viewPager.setCurrentItem(pos, false);
			} catch(Exception e) {
				Logger.logError("", e);
			}
		} else {
			try {
				// With no arguments, the first tab's selection is reported here directly.
				QuatschaApp.trackEvent("ugccategories", "select_" + categories[0].categoryId, "", 0);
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

		inflater.inflate(R.menu.ugccategories, menu);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ugccategoriestab, container, false);

		viewPager = (ViewPager)v.findViewById(R.id.ugccategories_pager);
		tabLayout = (TabLayout)v.findViewById(R.id.ugccategories_tabs);

		// Tabs are not built here; onResume does that, so the cache is read again each time the
		// fragment resumes.
		return v;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		if(categories != null) {
			for(CategoryTab t : categories) {
				if(t != null && t.fragment != null) {
					// Each created page fragment has its adapter cleared and its reference
					// dropped.
					t.fragment.clearAdapter();
					t.fragment = null;
				}
			}
		}

		categories = null;

		// Posted rather than run inline, and failures are only printed. With categories null, getCount()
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

		// Starts the upload flow with no extra data and consumes the item.
		if(id == R.id.menu_addcontent) {
			UiHelper.openUploadFlow(getActivity(), null);
			return true;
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

		UiHelper.showBanner(getActivity(), "category");

		setupTabs();
	}

	@Override
	public void onStop() {
		super.onStop();

		if(viewPager != null) {
			viewPager.clearDisappearingChildren();
		}
	}

	/**
	 * Per-tab state: the title from the cache entry, its id, and the page fragment once getItem
	 * has made it.
	 */
	class CategoryTab {
		private CategoryFragment fragment;
		private String title;
		private int categoryId;

		public CategoryTab(String t, int categoryId) {
			title = t;
			this.categoryId = categoryId;
		}
	}


	public class CategoryTabAdapter extends FragmentStatePagerAdapter {

		public CategoryTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return categories == null ? 0 : categories.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categories[position].title;
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged, including the one
			// on each resume, makes the pager ask for each page again.
			return -2;
		}

		@Override
		public Fragment getItem(int pos) {
			// The fragment is cached on the tab and receives both the category id and the tab
			// title as arguments.
			if(categories[pos].fragment == null) {
				categories[pos].fragment = new CategoryFragment();
				Bundle b = new Bundle();
				b.putInt("a.c.categoryid", categories[pos].categoryId);
				b.putString("a.c.titleOfList", categories[pos].title);

				categories[pos].fragment.setArguments(b);
			}

			return categories[pos].fragment;
		}
	}
}
