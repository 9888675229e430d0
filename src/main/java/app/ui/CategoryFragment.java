/*
 * Shows the content of one category and fetches it again each time the fragment resumes. The
 * category id and title come from the arguments and are replaced by any values kept in saved
 * state. onPause records the scroll position and detaches the adapter. onResume reattaches it and
 * requests the content, and onResponse fills the adapter and scrolls back to the recorded
 * position. A sort dialog, shown for only one category id, sets a sort order that is used for the
 * immediate request and for later ones.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapters.AlbumContentAdapter;
import app.base.BaseActivity;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.dialogs.ListDialog;
import app.base.BaseFragment;
import app.model.ItemList;
import app.request.PlaceListRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;
import network.ResponseEvent;

public class CategoryFragment extends BaseFragment {

    private ListView contentList;
    /**
     * Read from the arguments in onCreateView, and -1 when none is given.
     */
    private int categoryId = -1;
    private String categoryTitle = "";
    private AlbumContentAdapter categoryAdapter;
    /**
     * The first visible row and its top offset in pixels, taken in onPause and restored after
     * content arrives.
     */
    private int scrollPosition;
    private int scrollOffset;
    /**
     * Null until the user picks an order in the sort dialog, so requests use the default order
     * until then.
     */
    private Integer sortOrder;

    /**
     * Uses the sort order picked in the sort dialog, or the default order if none was picked.
     */
    private void requestContent() {
        SortFilter request = new SortFilter(2);
        request.setCategoryId(categoryId);
        if (sortOrder != null) {
            request.setSortOrder(sortOrder);
        }
        RequestSender.fetchPageOrCached(request, 500, connectionHelper, connectionHelper.newTimedRequestId());
        QuatschaApp.trackEvent("ugccategories", "request" + categoryId, "", 0L);
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        if (event.isFailed()) {
            UiHelper.showResponseError(event);
        }
        // Content is applied only when the request succeeded, the adapter exists and a user is
        // signed in, because the adapter needs that user's status mask.
        if (event.getRequest() instanceof PlaceListRequest && !event.isFailed() &&
                categoryAdapter != null && SessionManager.getInstance().getUser() != null) {
            categoryAdapter
                    .setContent((ItemList) event.getData(), categoryTitle, SessionManager
                            .getInstance().getUser().getStatusMask());
            // Restores the position saved in onPause, or the top of the list after a new sort
            // order was picked.
            contentList.setSelectionFromTop(scrollPosition, scrollOffset);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ugccategories, container, false);
        categoryId = getArguments().getInt("a.c.categoryid", -1);
        categoryTitle = getArguments().getString("a.c.titleOfList");
        View sortView = root.findViewById(R.id.categorycontent_sort);
        View notificationView = root.findViewById(R.id.categorycontent_notification);
        // The sort control appears only for category -1004, and any negative id also hides the
        // notification view.
        if(categoryId == -1004) {
            sortView.setVisibility(View.VISIBLE);
        } else {
            sortView.setVisibility(View.GONE);
        }
        if(categoryId < 0) {
            notificationView.setVisibility(View.GONE);
        }
        scrollOffset = 0;
        scrollPosition = 0;
        // Saved values override the arguments. A saved id of -1 or a missing title keeps what the
        // arguments gave.
        if (savedInstanceState != null) {
            int catId = savedInstanceState.getInt("catid", -1);
            if (catId != -1) {
                categoryId = catId;
            }
            String title = savedInstanceState.getString("catname");
            if (title != null) {
                categoryTitle = title;
            }
        }
        categoryAdapter = new AlbumContentAdapter((BaseActivity) getActivity(), true);
        categoryAdapter.setEmptyType(categoryId);
        contentList = (ListView) root.findViewById(R.id.categorycontent_list);
        contentList.setDividerHeight(0);
        contentList.setAdapter(categoryAdapter);
        // Uses the same tag that the sort dialog is shown with below.
        dismissDialog("sortdia");
        sortView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] details = new String[] {
                        getString(R.string.qzone_sortdate), getString(R.string.qzone_sortviews),
                        getString(R.string.qzone_sortcomments), getString(R.string.qzone_sortlikes)
                };
                new ListDialog.ListDialogBuilder().setItems(details).setItemListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the list position to the server's sort order
                        int sortOrderNumber = 0;
                        // For example, picking the second item (which is 1) gives order 2. The
                        // items at 2 and 3 give 3 and 4, and the first item gives 0.
                        switch (which) {
                            case 0:
                                sortOrderNumber = 0;
                                break;
                            case 1:
                                sortOrderNumber = 2;
                                break;
                            case 2:
                                sortOrderNumber = 3;
                                break;
                            case 3:
                                sortOrderNumber = 4;
                                break;
                        }
                        // Resetting the position makes the newly sorted list start at its top when
                        // the response arrives.
                        scrollPosition = 0;
                        scrollOffset = 0;
                        // Kept so that the request made on every resume uses the same order.
                        sortOrder = sortOrderNumber;
                        QuatschaApp.trackEvent("ugccategories", "sortmy_" + sortOrderNumber, "", 0L);
                        SortFilter request = new SortFilter(2);
                        request.setCategoryId(categoryId);
                        request.setSortOrder(sortOrderNumber);
                        RequestSender.fetchPageOrCached(request, 500, connectionHelper,
                                connectionHelper.newTimedRequestId());
                    }
                }).show(getFragmentManager(), "sortdia");
            }
        });
        return root;
    }

    public void clearAdapter() {
        // If this runs before onCreateView, the adapter is null and the exception is swallowed, so
        // the call does nothing.
        try {
            categoryAdapter.setContent(null, "", 0);
        } catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollPosition = contentList.getFirstVisiblePosition();
        View view = contentList.getChildAt(0);
        // The top of the first child gives the offset of a partly visible first row. It is 0 when
        // no row is shown.
        scrollOffset = view == null ? 0 : view.getTop();
        // The adapter is emptied and detached while paused, and onResume reattaches it before
        // requesting the content again.
        if (categoryAdapter != null) {
            categoryAdapter.setContent(null, "", 0);
            contentList.setAdapter( null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentList != null) {
            contentList.setAdapter(categoryAdapter);
        }
        requestContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the id and title that onCreateView reads back.
        if (outState != null) {
            outState.putInt("catid", categoryId);
            outState.putString("catname", categoryTitle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
