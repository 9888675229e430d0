/*
 * Hosts five news category tabs in a ViewPager linked to a TabLayout. onCreateView finds both
 * views and calls setupTabs, which builds the shared NewsTabInfo array, creates and attaches the
 * adapter and can jump to a category passed in the arguments. The adapter reads that array and
 * lazily creates one NewsFragment per tab, caching it in the tab entry. Resume and pause show and
 * remove a banner, stop marks all news as read, and destroy notifies and drops the cached child
 * fragments before clearing the tabs.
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
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import com.google.android.material.tabs.TabLayout;

import app.billing.Logger;
import app.billing.NewsManager;
import app.util.UiHelper;
import app.base.BaseFragment;

/**
 * Parent container fragment for the tab layout.
 */

public class NewsTabsFragment extends BaseFragment {

    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Shared by the adapter and the page listener; it is null before setupTabs and after
     * onDestroy, and then the adapter reports zero pages.
     */
    private NewsTabInfo[] tabs = null;

    private NewsTabAdapter adapter;

    /**
     * One tab: its label, the category id handed to its NewsFragment, and that fragment once
     * getItem has created it.
     */
    class NewsTabInfo {
        private int categoryId;
        private NewsFragment fragment;
        private String title;

        public NewsTabInfo(String title, int categoryId) {
            this.title = title;
            this.categoryId = categoryId;
        }
    }

    public class NewsTabAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public NewsTabAdapter(FragmentManager fm) {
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
         * The page fragment is created only on the first request for a position and kept in the
         * tab entry, so later calls return the same instance; its arguments carry the category id
         * under a.c.nt and the title under a.c.titleOfList.
         */
        @Override
        public Fragment getItem(int position) {
            if (tabs[position].fragment == null) {
                tabs[position].fragment = new NewsFragment();
                Bundle args = new Bundle();
                args.putInt("a.c.nt", tabs[position].categoryId);
                args.putString("a.c.titleOfList", tabs[position].title);
                tabs[position].fragment.setArguments(args);
            }
            return tabs[position].fragment;
        }


        /**
         * POSITION_NONE makes the ViewPager treat every existing page as gone on
         * notifyDataSetChanged, so pages are rebuilt from getItem; this lets the post in onDestroy
         * empty the pager once tabs is null.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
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
        // Without this the news menu would never be inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.news, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_newstab, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.news_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.news_tabs);
        setupTabs();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tabs != null) {
            for (NewsTabInfo tab : tabs) {
                if (tab != null && tab.fragment != null) {
                    // Each cached page is told onNewsUpdated before its reference is dropped.
                    tab.fragment.onNewsUpdated();
                    tab.fragment = null;
                }
            }
        }
        tabs = null;

        // Deferred through the base class's handler, so the adapter sees the now null tabs array
        // and reports zero pages; exceptions from notifying are printed and otherwise ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Linear search for the tab holding the given category; any id that matches no tab falls back
     * to index 0. Example: 3 returns 3, while -1007 returns 0.
     */
    private int indexOfCategory(int categoryId){
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].categoryId == categoryId){
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The notifications item opens settings subpage 2 and consumes the event; every other item
        // goes to the superclass.
        if (item.getItemId() == R.id.menu_news_notifications) {
            UiHelper.openSettingsSubpage(getActivity(), 2);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {

        UiHelper.removeBanner(getActivity());

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.showBanner(getActivity(), "news");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (pager != null) {
            pager.clearDisappearingChildren();
        }

        // Leaving the screen marks all news as read through the NewsManager singleton, passing
        // null.
        NewsManager.getInstance().markAllAsRead(null);
    }

    private void setupTabs() {

        // The array order fixes each tab's position, and here category ids 0 to 4 match positions
        // 0 to 4.
        tabs = new NewsTabInfo[5];
        tabs[0] = new NewsTabInfo(getString(R.string.newstab_all), 0);
        tabs[1] = new NewsTabInfo(getString(R.string.newstab_content), 1);
        tabs[2] = new NewsTabInfo(getString(R.string.newstab_people), 2);
        tabs[3] = new NewsTabInfo(getString(R.string.newstab_activities), 3);
        tabs[4] = new NewsTabInfo(getString(R.string.newstab_system), 4);

        // Built on the child fragment manager, so the page fragments belong to this fragment
        // rather than to the activity.
        adapter = new NewsTabAdapter(getChildFragmentManager());

        if (pager != null) {

            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);
            pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

            // The adapter is attached and the TabLayout linked only when the pager has no adapter
            // yet.
            if (pager.getAdapter() == null) {
                pager.setAdapter(adapter);
                tabLayout.setupWithViewPager(pager);
            } else {
                adapter.notifyDataSetChanged();
            }

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    // After a page change, disappearing child views are cleared 200 ms later;
                    // failures are logged, not thrown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pager.clearDisappearingChildren();
                            } catch (Exception e) {
                                Logger.logError("", e);
                            }
                        }
                    }, 200);

                    // Each selection is tracked as select_ plus the tab's category id, and the
                    // options menu is refreshed afterwards.
                    QuatschaApp.trackEvent("news", "select_" + tabs[position].categoryId, "", 0);

                    refreshOptionsMenu();

                }
            });
        }

        Bundle frgArgs = getArguments();
        if (frgArgs != null && !frgArgs.isEmpty()) {
            try {
                // With arguments present, the pager jumps without animation to the tab for
                // a.c.categoryid; a missing key yields the default, which matches no tab, so tab 0
                // is shown. Errors are logged.
                int showCategory = frgArgs.getInt("a.c.categoryid", -1007);
                pager.setCurrentItem(indexOfCategory(showCategory), false);
            } catch (Exception e) {
                Logger.logError("", e);
            }
        } else {
            try {
                // Without arguments the pager stays on the first tab, and ViewPager does not fire
                // onPageSelected for the initial page, so that selection is tracked here.
                QuatschaApp.trackEvent("news", "select_" + tabs[0].categoryId, "", 0);
            } catch (Exception ignored) {
            }
        }
    }

}
