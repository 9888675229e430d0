package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.events.CacheClearedEvent;
import app.base.BaseFragment;
import app.util.UiHelper;

import com.google.android.material.tabs.TabLayout;

/**
 * Tabbed list of message threads in four categories, 0 to 3. Each tab holds one
 * MessageThreadListFragment, which the pager adapter creates lazily.
 */
public class MessageThreadTabFragment extends BaseFragment {

    private ViewPager pager;
    private TabLayout tabLayout;
    private ThreadPagerAdapter pagerAdapter;

    private MessageTab tabs[] = null;

    /**
     * An unknown category falls back to the first tab; so does the -1007 default used when the
     * argument has no category.
     */
    private int indexOfCategory(int cat) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].categoryId == cat) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Tab order and category ids must stay in step, because updateUnreadCount reads tab index 3
     * and sums the unread count for category 3. Custom tab views are installed only when the
     * adapter is first attached; later calls keep the existing ones.
     */
    private void setupTabs() {
        tabs = new MessageTab[4];
        tabs[0] = new MessageTab(getString(R.string.messagetab_all), 0);
        tabs[1] = new MessageTab(getString(R.string.messagetab_friends), 1);
        tabs[2] = new MessageTab(getString(R.string.messagetab_groups), 2);
        tabs[3] = new MessageTab(getString(R.string.messagetab_filtered), 3);

        pagerAdapter = new ThreadPagerAdapter(getChildFragmentManager());
        if (pager != null) {
            pager.setOffscreenPageLimit(1);
            pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));
            if (pager.getAdapter() == null) {
                pager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(pager);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (tab != null) {
                        tab.setCustomView(R.layout.view_slidingtab);
                        View cv = tab.getCustomView();
                        if (cv != null) {
                            ((TextView) cv.findViewById(R.id.text1)).setText(pagerAdapter.getPageTitle(i));
                        }
                    }
                }
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // 200 ms after a page switch, the pager's leftover child views are cleared.
                    // Any action mode still open in a tab is ended.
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
                    if (tabs != null) {
                        for (MessageTab tab : tabs) {
                            if (tab != null && tab.fragment != null) {
                                tab.fragment.finishActionMode();
                            }
                        }
                    }
                    QuatschaApp.trackEvent("messagethreadlist", "position_" + tabs[position].categoryId, "", 0);
                    refreshOptionsMenu();
                }
            });
            updateUnreadCount();
        }
        // The "a.c.categoryid" argument picks the starting tab without animation. Without
        // arguments, only the first tab's position is tracked.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            try {
                pager.setCurrentItem(indexOfCategory(args.getInt("a.c.categoryid", -1007)), false);
            } catch (Exception ex) {
                Logger.logError("", ex);
            }
        } else {
            try {
                QuatschaApp.trackEvent("messagethreadlist", "position_" + tabs[0].categoryId, "", 0);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Only tab index 3 shows a badge, and a count of 0 or less hides it. Any error is logged, not
     * thrown.
     */
    private void updateUnreadCount() {
        try {
            TabLayout.Tab tab = tabLayout.getTabAt(3);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    TextView cv = (TextView) tabView.findViewById(R.id.slidingtab_count);
                    int unreadCount = FeedCache.getInstance().sumUnread(3);
                    if (unreadCount > 0) {
                        cv.setText(unreadCount + "");
                        cv.setVisibility(View.VISIBLE);
                    } else {
                        cv.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("", ex);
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
        inflater.inflate(R.menu.pmthreads, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_msgthreadtab, container, false);

        pager = (ViewPager) v.findViewById(R.id.msgth_pager);
        tabLayout = (TabLayout) v.findViewById(R.id.msgth_tabs);

        setupTabs();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears each tab's list data and drops its fragment reference. The adapter call is posted
        // to the handler instead of being run inline.
        if (tabs != null) {
            for (MessageTab t : tabs) {
                if (t != null && t.fragment != null) {
                    t.fragment.clearAdapterData();
                    t.fragment = null;
                }
            }
        }
        tabs = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    pagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onEventMainThread(CacheClearedEvent event) {
        updateUnreadCount();
    }

    @Override
    public void onPause() {
        UiHelper.removeBanner(getActivity());
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (MessageSyncManager.getInstance().pendingCount.get() > 0) {
            menu.findItem(R.id.menu_pmthreads_dismissall).setVisible(true);
        } else {
            menu.findItem(R.id.menu_pmthreads_dismissall).setVisible(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.showBanner(getActivity(), "msgthread");
    }

    /**
     * Undone by the matching call in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (pager != null) {
            pager.clearDisappearingChildren();
        }
    }

    /**
     * Title and category of one tab, plus its list fragment, which stays null until the pager
     * first asks for that page.
     */
    class MessageTab {
        private String title;
        private int categoryId;

        private MessageThreadListFragment fragment;

        public MessageTab(String title, int categoryId) {
            this.title = title;
            this.categoryId = categoryId;
        }
    }

    public class ThreadPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public ThreadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reports 0 pages once onDestroy has cleared tabs.
            if (tabs == null) {
                return 0;
            }
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates each tab's fragment once, passing its category id and title as arguments;
            // later calls return the same instance.
            if (tabs[position].fragment == null) {
                tabs[position].fragment = new MessageThreadListFragment();
                Bundle args = new Bundle();
                args.putInt("a.c.msgtht", tabs[position].categoryId);
                args.putString("a.c.titleOfList", tabs[position].title);
                tabs[position].fragment.setArguments(args);
            }
            return tabs[position].fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // PagerAdapter.POSITION_NONE: pages are rebuilt on every data change
            return -2;
        }
    }
}
