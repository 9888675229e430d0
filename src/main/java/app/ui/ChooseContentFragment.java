/*
 * Lets the user pick one media item from a grid, filtered by an album chosen from the action bar's
 * list navigation. onResume asks for the album list and for the current album's contents.
 * onResponse fills the navigation entries from EntityListQueryRequest replies and the grid from
 * PlaceListRequest replies. Choosing an entry sets albumId and reloads the contents, and albumId
 * survives recreation under the "aid" key of the saved state. A tap on a grid item goes to the
 * ContentPickListener set through setContentPickListener, if there is one.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;

import app.adapters.ContentGridAdapter;
import app.base.BaseFragment;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.model.ResponseBody;
import app.model.ItemList;
import network.ResponseEvent;
import app.request.PlaceListRequest;
import app.request.EntityListQueryRequest;
import app.util.UiHelper;

import java.util.ArrayList;

/**
 * Fragment to show images in a grid
 */
public class ChooseContentFragment extends BaseFragment  {

    /**
     * Built in onCreateView. The click listener and onResponse check it for null before use.
     */
    private ContentGridAdapter adapter;
    /**
     * The GridView shows this view while the adapter is empty. Its text starts as the loading
     * message and switches to the empty-album message, with a link to the upload flow, once a
     * contents reply leaves the adapter empty.
     */
    private View emptyView;

    /**
     * Albums from the last non-empty list reply. Spinner entry i maps to contents.get(i - 1),
     * because entry 0 is the "all" entry.
     */
    private ArrayList<ResponseBody> contents;

    /**
     * Album id that loadContents passes as the filter offset. 0 means not yet chosen and becomes
     * -1005, the same value the "all" entry sets. -1 marks a missing saved value, so -1 itself can
     * never be restored.
     */
    private int albumId = 0;
    private ContentPickListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chooseugccontent, container, false);
        // The host must be an AppCompatActivity with a support action bar, or this cast or the
        // calls on bar fail.
        ActionBar bar = ((AppCompatActivity)
                getActivity()).getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setDisplayShowTitleEnabled(false);

        // A single "all" entry until the album list arrives in onResponse.
        String[] loading = new String[] {getResources().getString(R.string.choosecontent_all)};
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(((AppCompatActivity)
                getActivity()).getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, loading);

        bar.setListNavigationCallbacks(aAdapter, spinnerListener);

        // A saved albumId replaces the default. When the key is absent, getInt returns -1 and the
        // field keeps its value.
        if (savedInstanceState != null) {
            int restored = savedInstanceState.getInt("aid", -1);
			if (restored != -1) albumId = restored;
		}
        
        adapter = new ContentGridAdapter(getActivity(), UiHelper.getContentListColumnWidth(getActivity()));

        GridView list = (GridView) rootView.findViewById(R.id.chooseugccontent_list);
        list.setAdapter(adapter);


        emptyView = rootView.findViewById(R.id.chooseugccontent_empty);
        TextView emptytext = (TextView) emptyView.findViewById(R.id.emptylist_text);
        emptytext.setText(R.string.album_loading);
        emptyView.findViewById(R.id.emptylist_click).setVisibility(View.GONE);
        list.setEmptyView(emptyView);
        adapter.notifyDataSetChanged();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (adapter != null) {
                    // The item is looked up by the row id cast to int, not by position. A null
                    // item or a missing listener makes the tap do nothing.
                    MediaItem item = adapter.getItem((int) id);
                    if (item != null && listener != null) {
                        listener.onContentPicked(item);
                    }
                }
            }
        });
        // This runs after the restore above, so only an unset album falls back to the "all" value.
        if (albumId == 0){
			albumId = -1005;
		}
        return rootView;
    }

    private ActionBar.OnNavigationListener spinnerListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            // contents is null until the album list arrives, so any pick before then counts as
            // "all". Example: with contents [X(code 12), Y(code 30)], position 2 selects Y and
            // albumId becomes 30.
            if (itemPosition == 0 || contents == null) {
                albumId = -1005;
            } else {
                albumId = contents.get(itemPosition - 1).code;
            }
            loadContents();
            return true;
        }
    };

    /**
     * Asks for the signed-in user's own items, hidden ones included, with albumId as the offset, a
     * limit argument of 1000 and a fresh timed request id. The reply arrives in onResponse as a
     * PlaceListRequest event.
     */
    private void loadContents() {
        int ownerId = SessionManager.getInstance().getUserId();
        SortFilter filter = new SortFilter(1);
        filter.setOffset(albumId);
        filter.setOwnerUserId(ownerId);
        filter.setIncludeHidden(true);
        RequestSender.fetchPageOrCached(filter, 1000, connectionHelper, connectionHelper.newTimedRequestId());
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // The error is shown for any failed request. The type checks below still run, but each of
        // them skips failed events.
        if (event.isFailed()) {
            UiHelper.showResponseError(event);
        }
        if (event.getRequest() instanceof EntityListQueryRequest) {
            if (!event.isFailed()) {
                ArrayList<ResponseBody> result = (ArrayList<ResponseBody>) event.getData();
                // A null or empty result keeps contents and the spinner entries as they are.
                if (result != null && result.size() > 0) {
                    contents = new ArrayList<>();
                    for (ResponseBody rb: result) {
                        // Only entries with a positive offset or limit become albums. An entry
                        // with offset 0 and limit 0 is dropped and gets no spinner entry.
                        if (rb.offset > 0 || rb.limit > 0) {
                            contents.add(rb);
                        }
                    }
                    ActionBar bar = ((AppCompatActivity)
                            getActivity()).getSupportActionBar();
                    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    bar.setDisplayShowTitleEnabled(false);

                    // One slot more than there are albums. Example: two albums X and Y give
                    // ["all", X.message, Y.message], which matches the position - 1 lookup in
                    // spinnerListener.
                    String[] titles = new String[contents.size() + 1];
                    titles[0] = getResources().getString(R.string.choosecontent_all);
                    {
                        int i = 1;
                        for (ResponseBody rb: contents) {
                            titles[i++] = rb.message;
                        }
                    }
                    ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(((AppCompatActivity)
                            getActivity()).getSupportActionBar().getThemedContext(),
                            android.R.layout.simple_spinner_dropdown_item, titles);

                    // Replaces the single-entry placeholder adapter that onCreateView installed.
                    bar.setListNavigationCallbacks(aAdapter, spinnerListener);
                }

            }
        } else if (event.getRequest() instanceof PlaceListRequest) {
            if (!event.isFailed() && adapter != null) {
                adapter.setContentList((ItemList) event.getData());
                // The empty message and the upload link appear only after a successful reply
                // leaves the grid empty. Before that, the loading text set in onCreateView stays.
                if (adapter.isEmpty()) {
                    TextView txt = (TextView) emptyView.findViewById(R.id.emptylist_text);
                    txt.setText(R.string.album_empty);
                    View v = emptyView.findViewById(R.id.emptylist_click);
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UiHelper.openUploadFlow(getActivity(), null);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the grid's list when the fragment is destroyed. The adapter may be null if no view
        // was ever created.
        if (adapter != null) {
            adapter.setContentList(null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        int ownerId = SessionManager.getInstance().getUserId();
        // Every resume fetches both the album list and the current album's contents again, so both
        // are fresh each time the fragment returns.
        RequestSender.fetchListOrCached(ownerId, true, connectionHelper, connectionHelper.newTimedRequestId());
        loadContents();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Read back under the same key in onCreateView and in onViewStateRestored.
        if (out != null) {
            out.putInt("aid", albumId);
        }
        super.onSaveInstanceState(out);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int restored = savedInstanceState.getInt("aid", -1);
            // A restored album is reloaded at once, so the grid does not wait for onResume.
            if (restored != -1) {
                albumId = restored;
                loadContents();
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Holds a single listener, and each call replaces it. Null is accepted, because the click
     * handler checks it before use.
     */
    public void setContentPickListener(ContentPickListener listener){
    	this.listener = listener;
    }
    
    public interface ContentPickListener{
    	void onContentPicked(MediaItem item);
    }
}
