/*
 * Shows a grid of user profiles for a list type passed in the fragment arguments, plus hint and
 * save-search cards for list type 0. onStart registers this fragment and its adapter with EventBus
 * and sends a user search. onResponse fills the adapter, shows either the save card or a hint, and
 * restores the scroll position saved in onPause. Item clicks are routed by the adapter's view type
 * to a profile, the search screen, profile editing or a jump within the grid. Avatar events
 * trigger a reload, and onDestroy clears and drops the adapter and the item loader.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.adapters.ProfileListAdapter;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.model.ParsedResponse;
import app.request.UserSearchRequest;
import app.util.PeopleItemLoader;
import app.util.UiHelper;
import app.base.BaseFragment;
import app.events.AvatarUpdateEvent;
import network.ResponseEvent;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

public class PeopleListFragment extends BaseFragment {

    /**
     * Set in onCreateView from a resource and replaced for list types 15, 16, 21 and 22; it sizes
     * both the adapter and the loader's column width.
     */
    public int columnCount;
    /**
     * Saved in onPause and reapplied after each successful search result.
     */
    private int scrollPosition;
    private PeopleItemLoader itemManager;
    /**
     * This and searchSaveView are looked up only for list type 0, so they stay null for other
     * lists and onResponse then skips the card logic.
     */
    private View seeBelowView;
    private View searchSaveView;
    private ProfileListAdapter adapter;
    private AsyncGridView gridView;


    private int getItemId() {
        return getArguments().getInt("a.c.item_id", 0);
    }

    /**
     * The a.c.titleOfList argument is a string resource id; 0 or a missing value gives null, which
     * selects the untitled error message.
     */
    private String getListTitle() {
        int title = getArguments().getInt("a.c.titleOfList", 0);
        if (title > 0) {
            return getString(title);
        }
        return null;
    }

    public int getListType() {
        return getArguments().getInt("a.c.typeOfList", 0);
    }

    /**
     * Each request gets a new timed request id from the base class's connection helper; its answer
     * is handled in onResponse, which reacts only to UserSearchRequest events.
     */
    private void reloadResults() {
        ActionCommands.sendUserSearchRequest(getListType(), UserSearch.getNormalSearch(), 0, false, getItemId(),
                connectionHelper, connectionHelper.newTimedRequestId());
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        if (event.getRequest() instanceof UserSearchRequest) {
            if (event.isFailed()) {

                String err;

                String listTitle = getListTitle();
                if (TextUtils.isEmpty(listTitle)) {
                    err = getString(R.string.peoplelist_errornotitle);
                } else {
                    err = getString(R.string.peoplelist_error, listTitle);
                }

                UiHelper.showResponseError(event, err);
            } else {

                // A successful response carries the result list as its data.
                ArrayList<Object> results = (ArrayList<Object>) event.getData();


                if (seeBelowView != null) {

                    // Counts as empty when there are no items or only a single ParsedResponse
                    // element.
                    boolean noResults = results.size() == 0 || (results.size() == 1 && results.get(0) instanceof ParsedResponse);

                    // The save card needs results, the shsase preference still true (it defaults
                    // to true) and an empty nickname in the normal search.
                    boolean showSaveCard = AppConfig.getPrefs().getBoolean("shsase", true);
                    if (UserSearch.getNormalSearch().nickname.length() > 0) {
                        showSaveCard = false;
                    }

                    if (!noResults && showSaveCard) {
                        searchSaveView.setVisibility(View.VISIBLE);
                        QuatschaApp.trackEvent("searchresult", "card_show", "", 0);

                        // Saving hides the card and stores the current search as a search profile;
                        // cancelling hides it, sets shsase to false so later results never show it
                        // again, and shows a hint.
                        searchSaveView.findViewById(R.id.peoplelist_searchsave_save).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searchSaveView.setVisibility(View.GONE);
                                UserSearch.saveSearchProfile();
                                QuatschaApp.trackEvent("searchresult", "card_saveassearchprofile", "", 0);
                            }
                        });

                        searchSaveView.findViewById(R.id.peoplelist_searchsave_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searchSaveView.setVisibility(View.GONE);
                                AppConfig.setBooleanPref("shsase", false);
                                InAppNotificationView.InAppNotification.showSuccess(R.string.saveassearchprofile_hint);
                                QuatschaApp.trackEvent("searchresult", "card_hide", "", 0);
                            }
                        });

                    } else {
                        seeBelowView.setVisibility(View.VISIBLE);
                        TextView text = (TextView) seeBelowView.findViewById(R.id.seebelow_text);
                        // The number shown is one less than the list size; with 5 results the hint
                        // gets 4.
                        String hint = noResults ? getString(R.string.usersearch_nomatch) : String.format(getString(R.string.usersearch_seebelow), results.size() - 1);
                        text.setText(hint);
                    }
                }

                // The adapter is null once releaseResources has run, so a late response is dropped
                // here.
                if (adapter != null) {
                    adapter.setItems(results);
                    gridView.setSelection(scrollPosition);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.searchresult, menu);

        int type = getListType();

        if (type == 0) {

            // The save-as-search-profile item is made visible only for list type 0 with an empty
            // nickname; otherwise it keeps the visibility from the menu resource.
            boolean showSaveCard = true;
            if (UserSearch.getNormalSearch().nickname.length() > 0) {
                showSaveCard = false;
            }

            if (showSaveCard) {
                menu.findItem(R.id.menu_searchresult_saveassearchprofile).setVisible(true);
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_peoplelist, container, false);

        gridView = (AsyncGridView) rootView.findViewById(R.id.peoplelist_grid);
        columnCount = getResources().getInteger(R.integer.peoplelist_columncount);

        int listType = getListType();
        // These four list types take a separate column count resource, which is also applied to
        // the grid directly.
        if (listType == 15 || listType == 16 || listType == 21 || listType == 22) {
            columnCount = getResources().getInteger(R.integer.peoplepokelist_columncount);
            gridView.setNumColumns(columnCount);
        }

        adapter = new ProfileListAdapter(getActivity(), columnCount, listType, gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Clicks are dispatched on the adapter's view type; types other than 0, 4, 10 and
                // 2 do nothing.
                int type = adapter.getItemViewType(position);

                switch (type) {

                    case 0:

                        // List type 8, and list types 15 and 16, must pass a freemium check first;
                        // a false result drops the click.
                        if (listType == 8) {
                            if (!UiHelper.checkFreemiumFeature(8, getActivity(), getFragmentManager())) {
                                return;
                            }
                        }

                        if (listType == 15 || listType == 16) {
                            if (!UiHelper.checkFreemiumFeature(13, getActivity(), getFragmentManager())) {
                                return;
                            }
                        }

                        Profile profile = (Profile) adapter.getItem(position);
                        if (profile != null) {
                            // The whole adapter item list is passed along with the user id.
                            UiHelper.openProfileWithList(getActivity(), profile.getUserId(), (ArrayList<Object>) adapter.getItems());
                        }
                        break;
                    case 4:
                        Intent proIntent = new Intent(getActivity(), SearchActivity.class);
                        proIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(proIntent);
                        break;
                    case 10:
                        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                        intent.putExtra("a.c.opensubpage", 1);
                        getActivity().startActivity(intent);
                        break;
                    case 2:
                        // Jumps past the row span of the next item; for example, position 3 with
                        // getRowSpan(4) returning 2 selects position 6.
                        int notePosition = position + adapter.getRowSpan(position + 1) + 1;
                        gridView.setSelection(notePosition);
                        break;
                }
            }
        });

        // The loader is sized to one column's width, and the ItemManager preloads 12 items on a
        // pool of 6 threads.
        itemManager = new PeopleItemLoader(UiHelper.getPeopleListColumnWidth(getActivity(), columnCount));

        ItemManager.Builder builder = new ItemManager.Builder(itemManager);
        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(12);
        builder.setThreadPoolSize(6);

        gridView.setItemManager(builder.build());

        if (listType == 0) {

            seeBelowView = rootView.findViewById(R.id.peoplelist_seebelow);
            searchSaveView = rootView.findViewById(R.id.peoplelist_searchsave);

            final GestureDetector detector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        private static final int SWIPE_MIN_DISTANCE = 100;
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                            // An upward fling, with vertical velocity below -100, hides a visible
                            // see-below hint after 400 ms.
                            if (velocityY < -SWIPE_MIN_DISTANCE && seeBelowView.getVisibility() == View.VISIBLE) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seeBelowView.setVisibility(View.GONE);
                                    }
                                }, 400 );

                            }

                            // Returning false leaves the gesture to the grid, so scrolling still
                            // works.
                            return false;
                        }
                    });

            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resources are released before the superclass destroy runs.
        releaseResources();
        super.onDestroy();
    }

    /**
     * Delivered by EventBus on the main thread while registered; list type 12 reloads on any
     * avatar event, other lists only when an avatar was added or removed.
     */
    public void onEventMainThread(AvatarUpdateEvent event) {

        //update some lists after an event
        if (getListType() == 12 || event.isAvatarAdded() || event.isAvatarRemoved()) {
            reloadResults();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_searchresult_saveassearchprofile) {
            UserSearch.saveSearchProfile();
            QuatschaApp.trackEvent("searchresult", "saveassearchprofile", "", 0);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembered so the reload in onStart can restore it once onResponse delivers the results.
        scrollPosition = gridView.getFirstVisiblePosition();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister calls in onStop for this fragment and the adapter. The list reloads on
        // every start.
        de.greenrobot.event.EventBus.getDefault().register(this);
        if (adapter != null) {
            de.greenrobot.event.EventBus.getDefault().register(adapter);
        }

        reloadResults();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering is wrapped so that a fragment or adapter that is not registered cannot
        // break onStop.
        try {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }

        if (adapter != null) {
            try {
                de.greenrobot.event.EventBus.getDefault().unregister(adapter);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears the adapter and notifies it before dropping it, then drops the item loader;
     * exceptions are swallowed so destruction always proceeds.
     */
    public void releaseResources() {

        try {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                adapter = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (itemManager != null) {
                itemManager = null;
            }
        } catch (Exception ignored) {
        }

    }

}
