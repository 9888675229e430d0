/*
 * Hosts a tab strip of user lists in a ViewPager, with the set of tabs chosen from the session's
 * server mode and the user's flags. updateTabs runs on every resume. It picks a row of tabTable
 * and rewires the pager only when that row changes, then selects the tab named in the arguments or
 * records a view of the first tab. TabsAdapter reads currentTabs for the page count, titles and
 * pages, creating each PeopleListFragment once and caching it in its TabInfo. onDestroy releases
 * the cached lists and clears currentTabs so the adapter reports no pages.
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
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.erotiknd.R;

import com.google.android.material.tabs.TabLayout;

import app.base.BaseFragment;
import app.billing.Logger;
import app.billing.SessionManager;
import app.util.UiHelper;

public class PeopleTabFragment extends BaseFragment 
{
    private ViewPager pager;
    private TabsAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * One tab: its title string, the list type handed to PeopleListFragment, and the page fragment
     * cached by TabsAdapter.getItem.
     */
    class TabInfo
    {
        private int titleRes;
        private int type;
        private PeopleListFragment fragment;


        public TabInfo(int titleId, int type)
        {
            this.titleRes = titleId;
            this.type = type;
        }
    }

    /**
     * Row index is the tab set chosen in updateTabs (0 to 2). Each type is passed to
     * PeopleListFragment as its list type and is also used by indexOfTab.
     */
    private TabInfo[][] tabTable =
    {
      {
        new TabInfo(R.string.users_tab_useronline, 3),
        new TabInfo(R.string.users_tab_neartome, 6),
        new TabInfo(R.string.users_tab_inthemood, 17),
        new TabInfo(R.string.users_tab_wholikesme, 18),
        new TabInfo(R.string.users_tab_friends, 1),
        new TabInfo(R.string.users_tab_visitor, 8),
        new TabInfo(R.string.users_tab_newbies, 14),
        new TabInfo(R.string.users_tab_lastsearch, 0)
      },
      {
        new TabInfo(R.string.users_tab_useronline, 3),
        new TabInfo(R.string.users_tab_flirter, 4),
        new TabInfo(R.string.users_tab_inthemood, 17),
        new TabInfo(R.string.users_tab_wholikesme_flirter, 18),
        new TabInfo(R.string.users_tab_friends, 1),
        new TabInfo(R.string.users_tab_visitor, 8),
        new TabInfo(R.string.users_tab_newbies, 14),
        new TabInfo(R.string.users_tab_lastsearch, 0)
      },
     {
       new TabInfo(R.string.users_tab_useronline, 3),
       new TabInfo(R.string.users_tab_inthemood, 17),
       new TabInfo(R.string.users_tab_sexpartner, 4),
       new TabInfo(R.string.users_tab_wholikesme_flirter, 18),
       new TabInfo(R.string.users_tab_hotties, 1),
       new TabInfo(R.string.users_tab_visitor, 8),
       new TabInfo(R.string.users_tab_poked, 15),
       new TabInfo(R.string.users_tab_pokematches, 16),
       new TabInfo(R.string.users_tab_newbies, 14),
       new TabInfo(R.string.users_tab_lastsearch, 0)
     },
    };

    /**
     * Returns the position of the first tab in currentTabs with the given list type, or 0 when
     * none matches; currentTabs must be set. Example: type 8 in the third set gives 5.
     */
    private int indexOfTab(int type)
    {
        for (int i = 0; i < currentTabs.length; i++)
        {
            if (currentTabs[i].type == type)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * The row of tabTable in use; null before the first updateTabs and after onDestroy.
     */
    private TabInfo[] currentTabs = null;

    /**
     * -1 matches no row, so the first updateTabs after onCreate always wires the pager.
     */
    private int lastTabSet = -1;

    private void updateTabs()
    {
        // choose the tab set from the server mode and the user's flags
        int newTabSet = 0;
        // Without a connected server the first set is used. A server mode other than 1 gives the
        // third set. Mode 1 gives the second set only when the user's flags equal 393216 exactly,
        // and the first set otherwise.
        if (SessionManager.getInstance().getConnectedServer() != null)
        {
            int mode = SessionManager.getInstance().getServerMode();
            if(mode != 1)
            {
              newTabSet = 2;
            }
            else if(SessionManager.getInstance().getUser() != null)
            {
              newTabSet = SessionManager.getInstance().getUser().getFlags() != 393216 ? 0 : 1;
            }
        }

        if (newTabSet != lastTabSet)
        {
            lastTabSet = newTabSet;

            currentTabs = tabTable[newTabSet];

            // A new adapter is built on each set change, but only the first one is attached; later
            // ones are replaced by the attached adapter just below.
            adapter = new TabsAdapter(getChildFragmentManager());
            if (pager != null)
            {
              pager.setPageMargin(getResources()
                      .getDimensionPixelSize(R.dimen.peoplelistitem_spacing));
              // The pager keeps its first adapter. Every TabsAdapter reads currentTabs, so the
              // attached one reflects the new set once it is notified.
              if (pager.getAdapter() == null) {
                pager.setAdapter(adapter);
                tabLayout.setupWithViewPager(pager);
              } else {
                adapter = (TabsAdapter) pager.getAdapter();
                adapter.notifyDataSetChanged();
              }

              // The old listener is removed so that page selections are not handled twice after
              // the set changes.
              if (pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
              }
              pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                  // Clears views left over from the page transition 200 ms after selection; errors
                  // are logged.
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

                  // Records the selected list's type; position indexes currentTabs, which must
                  // match the pager's pages.
                  QuatschaApp.trackEvent("people", "list_" + currentTabs[position].type, "", 0);
                }
              };
              pager.addOnPageChangeListener(pageChangeListener);
            }
        }

        // Runs on every resume, so a tab given in the arguments is selected again each time. The
        // default type 3 maps to the first tab in every set. Without arguments, only a view of the
        // first tab is recorded.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty())
        {
            try
            {
                // indexOfTab maps the list type to a position; if pager is still null this throws
                // and is logged.
                pager.setCurrentItem(indexOfTab(args.getInt("a.c.userlist_tab", 3)), false);
            }
            catch(Exception e)
            {
                Logger.logError("", e);
            }
        }
        else
        {
            try
            {
                QuatschaApp.trackEvent("people", "list_" + currentTabs[0].type, "", 0);
            }
            catch (Exception e){}
        }
    }

    public class TabsAdapter extends androidx.fragment.app.FragmentStatePagerAdapter 
    {
    	
        public TabsAdapter(FragmentManager fragmentManager) 
        {
            super(fragmentManager);
            
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so a new
            // tab set replaces all old pages.
            return POSITION_NONE;
        }
        
        @Override
        public int getCount() 
        {
        	// Reports zero pages once onDestroy has cleared currentTabs.
        	return currentTabs == null ? 0 : currentTabs.length;
        }
  
        @Override
        public Fragment getItem(int index) 
        {
    			// Creates the list fragment only the first time a tab is requested and reuses it
    			// afterwards; its arguments carry the tab's list type and title.
    			if (currentTabs[index].fragment == null)
    			{
    				currentTabs[index].fragment = new PeopleListFragment();
                    Bundle args = new Bundle();
    		        args.putInt("a.c.typeOfList", currentTabs[index].type);
                    args.putInt("a.c.titleOfList", currentTabs[index].titleRes);
    		        currentTabs[index].fragment.setArguments(args);  				
    			}
    			return currentTabs[index].fragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
        	// Needs an attached activity to resolve the title.
        	return getActivity().getResources().getString(currentTabs[position].titleRes);
        }
        
    } 
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
      super.onConfigurationChanged(newConfig);

      UiHelper.updateBannerVisibility(newConfig, getActivity());
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Forces updateTabs to wire the pager again for this instance.
        lastTabSet = -1;
		
		setHasOptionsMenu(true);


	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.users, menu);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View layout = inflater.inflate(R.layout.fragment_peopletab, container, false);
	
	    // Init Tab Views
	    pager = (ViewPager)layout.findViewById(R.id.people_pager);
        tabLayout = (TabLayout) layout.findViewById(R.id.people_tabs);

	    return layout;  
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Releases each cached list fragment and drops its reference, so a later getItem would
		// build a new one.
		if (currentTabs != null) 
		{
			for (TabInfo curTab : currentTabs)
			{
			    if(curTab != null && curTab.fragment != null)
                {
                    curTab.fragment.releaseResources();
                    curTab.fragment = null;
                }
			}
		}

		currentTabs = null;

		// Posted so that, after this method returns, the adapter learns it now has zero pages;
		// failures are printed.
		handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try { adapter.notifyDataSetChanged(); } catch(Exception e){ e.printStackTrace(); }

            }
        });
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_blockedusers)
        {
            UiHelper.openUserSearch(getActivity(), 12, 0);
            return true;
        }
        // user search
        else if(item.getItemId() == R.id.menu_user_search)
        {
          Intent intent = new Intent(getActivity(), SearchActivity.class);
          startActivity(intent);
          QuatschaApp.trackEvent("people", "click_search", "", 0);
          return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
      // removing banner from view
      UiHelper.removeBanner(getActivity());
        super.onPause();
    }

    @Override
	public void onResume() 
	{
		super.onResume();

        // add banner to view
        UiHelper.showBanner(getActivity(), "people");
		// Tabs are refreshed on each resume, which picks up any server or user change since the
		// previous one.
		updateTabs();
	}

    @Override
    public void onStop() 
    {
            super.onStop();        
    	    // Removes leftover transition views when the fragment stops.
    	    if (pager != null)
    	    {
    	    	pager.clearDisappearingChildren();
    	    }
    }
}
