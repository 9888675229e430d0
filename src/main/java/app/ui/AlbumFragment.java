/*
 * Shows one album's media items in a list and, when the viewer owns the album, offers menu actions
 * and a multiselect action mode for batch edits on the selected items. Every resume sends a page
 * request for the album, and onResponse dispatches each finished request by its type. A successful
 * page response fills the adapter and restores the scroll position that onPause saved. Removal,
 * stats and clear-page responses trigger another page request. The actionMode field is shared by
 * the long-click listener, the options menu and MultiselectCallback, and is non-null only while a
 * mode is open.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import app.adapters.AlbumContentAdapter;
import app.base.BaseActivity;
import app.billing.Logger;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.dialogs.AlbumChooserDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import app.base.BaseFragment;
import app.model.ItemList;
import app.model.ResponseBody;
import app.request.ArrayRequest;
import app.request.CacheResetRequest;
import app.request.ClearPageRequest;
import app.request.MediaTextRequest;
import app.request.PlaceListRequest;
import app.request.RemoveItemsRequest;
import app.request.StatsUploadRequest;
import app.util.UiHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.SwipeStatusView;
import at.meldalin.quatscha.views.SwitchNDView;

import network.ResponseEvent;

public class AlbumFragment extends BaseFragment {

    /**
     * Only assigned for the owner in server mode 3, so it stays null otherwise and every use must
     * check for that.
     */
    private SwitchNDView switchView;
    private View switchContainer;

    /**
     * userId comes from the arguments and is -1 if absent; scrollPosition and scrollOffset are
     * written in onPause and applied after the next page response; pageIndex is passed as the
     * filter limit.
     */
    private int userId, pageIndex, scrollPosition, scrollOffset;
    /**
     * profilePicChosen becomes true when a loaded item's level matches the user's photo id, and is
     * handed to the album edit screen.
     */
    private boolean owner, profilePicChosen;
    private ListView listView;
    private AlbumContentAdapter adapter;
    private ResponseBody album;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so a null value means no
     * selection is running.
     */
    private ActionMode actionMode;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Banner visibility is recomputed from the new configuration on every change.
        UiHelper.updateBannerVisibility(newConfig, getActivity());
    }

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Without this the owner menu from onCreateOptionsMenu would never be shown.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

   
    /**
     * Builds a filter from the album code, the viewed user id and pageIndex, then asks
     * RequestSender for the page; the result arrives in onResponse as a PlaceListRequest.
     */
    private void sendRefreshRequest() {
        try {
            SortFilter f = new SortFilter(1);
            f.setOffset(album.code);
            f.setOwnerUserId(userId);
            f.setLimit(pageIndex);

            RequestSender.fetchPageOrCached(f, 1000 , connectionHelper, connectionHelper.newTimedRequestId());
        } catch (Exception e) {
            // Any exception is only logged with an empty message; no retry follows, so the list
            // keeps its old content.
            Logger.logError("", e);
        }
    }



    @Override
    public void onResponse(ResponseEvent r) {
        super.onResponse(r);

        if(r.isFailed())
            UiHelper.showResponseError(r);


        if(r.getRequest() instanceof PlaceListRequest) {
            if(!r.isFailed() && adapter != null) {

                ItemList items = (ItemList) r.getData();
                // Filling the adapter also passes the album message and the user's status mask.
                adapter.setContent(items, album.message, SessionManager.getInstance().getUser().getStatusMask());
                if(owner) {
                    if(switchView != null) {
                        // LEFT only when the status mask equals 1<<17 (131072) exactly; any other
                        // mask, including combined bits, gives RIGHT.
                        switchView.setStatus(SessionManager.getInstance().getUser().getStatusMask() == 1<<17? SwipeStatusView.Status.LEFT : SwipeStatusView.Status.RIGHT);
                    }
                    if(owner && SessionManager.getInstance().getServerMode() == 3) {
                        // A calcList() result of 0 or less hides the switch row.
                        switchContainer.setVisibility((items.calcList() <= 0)? View.GONE : View.VISIBLE);
                    }
                    final int profilePicId = SessionManager.getInstance().getUser().getPhotoId();
                    if(profilePicId > 0) {
                        for(MediaItem item : items.copyItems())
                            if(item.getLevel() == profilePicId) {
                                profilePicChosen = true;
                                break;
                            }
                    }
                }
                // The menu is rebuilt because multiselect visibility depends on the new content
                // count.
                refreshOptionsMenu();
                // Restores the position saved in onPause, for example first visible row 4 shifted
                // 30 px up (offset -30).
                listView.setSelectionFromTop(scrollPosition, scrollOffset);
            }
        }
        else if(r.getRequest() instanceof CacheResetRequest) {
            if(!r.isFailed()) {
                // A successful album delete closes the hosting activity, then shows the success
                // notice.
                getActivity().finish();
                InAppNotificationView.InAppNotification.showSuccess(R.string.album_delete_success);
            }
        }
        else if(r.getRequest() instanceof ArrayRequest) {

            if(!r.isFailed() && adapter != null) {

                ArrayRequest request = (ArrayRequest) r.getRequest();
                for(int id : request.ids) {
                    MediaItem item = adapter.findItemById(id);
                    if(item != null) {
                        // Each found item has premium flipped and count stepped down by one modulo
                        // 4, for example 0 becomes 3 and 3 becomes 2.
                        item.premium = !item.premium;
                        item.count = (item.count+3) % 4;
                    }
                }
                // Items were changed in place, so the adapter is refreshed once after the loop
                // instead of reloading the page.
                adapter.refresh();
            }
        }
        else if(r.getRequest() instanceof MediaTextRequest) {
            if(!r.isFailed()) {
                InAppNotificationView.InAppNotification.showSuccess(R.string.album_multiselect_desc_success);

                MediaTextRequest request = (MediaTextRequest) r.getRequest();
                // Texts are updated locally for every id still present in the adapter, with no
                // page refresh.
                for(int id : request.ids) {
                    MediaItem item = adapter.findItemById(id);
                    if(item != null)
                        item.setText(((MediaTextRequest) r.getRequest()).message);
                }
            }
        }
        else if(r.getRequest() instanceof RemoveItemsRequest) {
            // After these requests the page is fetched again to show the server state.
            sendRefreshRequest();
        }
        else if(r.getRequest() instanceof StatsUploadRequest) {
            sendRefreshRequest();
        }
        else if(r.getRequest() instanceof ClearPageRequest) {
            sendRefreshRequest();
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater flate) {
        // Only inflates the menu; which items show is decided in onPrepareOptionsMenu.
        flate.inflate(R.menu.ugcalbum, m);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View frag = inflater.inflate(R.layout.fragment_ugcalbum, container, false);

        // Expects arguments holding the serialized album and the user id.
        album = (ResponseBody) getArguments().getSerializable("a.c.album");
        userId = getArguments().getInt("a.c.user_id", -1);
        // Ownership is simply the session user id matching the album's user id.
        owner = SessionManager.getInstance().getUserId() == userId;

        // Without a session user the activity is closed and the view is returned unwired.
        if(SessionManager.getInstance().getUser() == null) {
            getActivity().finish();
            return frag;
        }


        switchContainer = frag.findViewById(R.id.album_switchcontainer);
        // The status switch and its info button are only wired for the owner in server mode 3.
        if(owner && SessionManager.getInstance().getServerMode() == 3) {
            switchView = (SwitchNDView) switchContainer.findViewById(R.id.album_switch);
            Profile user = SessionManager.getInstance().getUser();
            switchView.setStatus(user.getStatusMask() == 1 << 17 ? SwipeStatusView.Status.LEFT : SwipeStatusView.Status.RIGHT);
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads with 131072 (1<<17) when the switch shows LEFT and 262144 (1<<18)
                    // otherwise.
                    adapter.reload(switchView.getStatus() == SwipeStatusView.Status.LEFT ? 131072 : 262144);
                }
            });

            frag.findViewById(R.id.album_switchinfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppNotificationView.InAppNotification.showSuccess(R.string.album_modeinfo);
                }
            });
        }

        listView = (ListView) frag.findViewById(R.id.album_list);
        listView.setDividerHeight(0);

        // The second argument is true when the viewer is not the album owner.
        adapter = new AlbumContentAdapter((BaseActivity) getActivity(), SessionManager.getInstance().getUser().getUserId() != userId);
        // The adapter panel opens when the freemium check for feature 16 returns false.
        if(!UiHelper.checkFreemiumFeature(16, getContext(), getFragmentManager(), false))
            adapter.openPanel();
        listView.setAdapter(adapter);

        adapter.setAlbumInfo(album);

        // A long click starts multiselect only for the owner and only when no mode is open;
        // returning false leaves the click unhandled.
        adapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(actionMode != null)
                    return false;

                if (!owner)
                    return false;

	            MediaItem item = null;

                // The tapped item, when the view carries one, becomes the first selected item.
                if(v.getTag() != null && v.getTag() instanceof MediaItem)
	                item = (MediaItem) v.getTag();

                ((AppCompatActivity) getActivity()).startSupportActionMode(new MultiselectCallback());
                // actionMode is set by onCreateActionMode() when the mode is created; if it is still null, no mode
                // started and nothing is selected.
                if(actionMode != null) {
                    if(item != null) {
                        adapter.toggleSelection(item);
                        actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                    }
                    actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                }
                return true;
            }

        });


		return frag;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onPause() {

        // The banner is removed before the superclass pauses.
        UiHelper.removeBanner(getActivity());
        super.onPause();
        // Closing the mode runs onDestroyActionMode(), which stops the selection and clears actionMode.
        if(actionMode != null)
            actionMode.finish();

        // Saves the first visible row and the top of its view in pixels, 0 when the list has no
        // children.
        scrollPosition = listView.getFirstVisiblePosition();
        View c = listView.getChildAt(0);
        scrollOffset = (c == null ? 0 : c.getTop());

        // Content is cleared and the adapter detached while paused; onResume reattaches it and
        // requests the page again.
        if(adapter != null) {
	        adapter.setContent(null, "", 0);
	        listView.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        UiHelper.showBanner(getActivity(), "album");


        // listView is null only if onCreateView ended early.
        if(listView != null)
            listView.setAdapter(adapter);

        // Each resume reloads the page, so returning from upload or edit screens shows fresh
        // content.
        sendRefreshRequest();
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Non-owners get none of these changes, so the owner group keeps its inflated visibility.
		if(owner) {
            menu.setGroupVisible(R.id.menu_album_owner, true);
            // A missing or error album hides delete and edit.
            if(album == null || album.isError()) {
                menu.findItem(R.id.menu_album_delete).setVisible(false);
                menu.findItem(R.id.menu_album_edit).setVisible(false);
            }

            // Multiselect is offered only when the adapter holds at least one item.
            if(adapter.getContentCount() == 0)
                menu.findItem(R.id.menu_album_multiselect).setVisible(false);
            else
                menu.findItem(R.id.menu_album_multiselect).setVisible(true);

            // Deleting rejected items is offered only when pageNumber is above 0.
            if(album == null || album.pageNumber <= 0)
                menu.findItem(R.id.menu_album_deleterejected).setVisible(false);
            else
                menu.findItem(R.id.menu_album_deleterejected).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_album_multiselect) {
            ((AppCompatActivity) getActivity()).startSupportActionMode(new MultiselectCallback());
			return true;
		}
		else if(item.getItemId() == R.id.menu_album_addcontent) {

            UiHelper.openUploadFlow(getActivity(), album);

			return true;
		}
        else if(item.getItemId() == R.id.menu_album_edit) {
            UiHelper.openUgcAlbumManageWithAlbum(getActivity(), album, profilePicChosen);
            return true;
        }
        else if(item.getItemId() == R.id.menu_album_delete) {
            new ConfirmDialogFragment.ConfirmDialogBuilder().setCancelable(true).setMessageRes(R.string.album_delete_message).setTitleRes(R.string.album_delete).setNegativeRes(R.string.cancel)
                    .setPositiveRes(R.string.Yes).setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The delete request is sent only on the positive button; its success
                            // closes the activity in onResponse.
                            QuatschaApp.getConnectionManager().sendRequest(new CacheResetRequest(album.code, connectionHelper, connectionHelper.newTimedRequestId()));
                        }
                    }).show(getFragmentManager(), "deletealbum");

            return true;
        }
        else if(item.getItemId() == R.id.menu_album_deleterejected) {
            // Zeroing pageNumber first lets the rebuilt menu hide this item at once; the response
            // then triggers a refresh.
            album.pageNumber = 0;
            refreshOptionsMenu();
            QuatschaApp.getConnectionManager().sendRequest(new ClearPageRequest(album.code, connectionHelper, connectionHelper.newTimedRequestId()));
            return true;
        }

		return super.onOptionsItemSelected(item);
	}


    /**
     * Drives the contextual bar: creation starts adapter selection, a click runs a batch action on
     * the selected ids, and destruction stops the selection.
     */
    private final class MultiselectCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The ids are captured before mode.finish() stops the selection, so dialog listeners
            // still send the set that was selected when the item was tapped.
            final int[] selectedIds = adapter.getSelectedIds();
            // With nothing selected the click is ignored and the mode stays open.
            if(selectedIds.length == 0)
                return false;

	        // Prefill with the shared description, or empty if the selected items differ
	        String description = null;

	        // One id prefills its own text, or an empty string if the item is missing.
	        if(selectedIds.length == 1) {
		        MediaItem single = adapter.findItemById(selectedIds[0]);
		        if(single != null)
			        description = single.getText();
		        else
		        	description = "";
	        }
	        else {
		        // Items not found are skipped; texts "a","a" give "a", while "a","b" give "" at
		        // the first difference.
		        for(int i : selectedIds) {
			        MediaItem item2 = adapter.findItemById(i);
			        if(item2 == null)
				        continue;

			        if(description == null)
				        description = item2.getText();
			        else if(!description.equals(item2.getText())) {
				        description = "";
				        break;
			        }
		        }
		        // If no selected item was found the prefill falls back to empty.
		        if(description == null)
			        description = "";
	        }

            // The input is sent with the captured ids; the success notice and local text update
            // happen in onResponse.
            if(item.getItemId() == R.id.menu_album_multiselect_desc) {
                new InputDialogFragment.InputDialogBuilder().setTitleRes(R.string.album_multiselect_desc).setText(description).setHintRes(R.string.album_multiselect_desc_hint)
                        .setListener(new InputDialogFragment.InputListener() {
                            @Override
                            public void onInput(String input) {
                                RequestSender.sendIdsAndText(selectedIds, input, connectionHelper, connectionHelper.newTimedRequestId());
                            }
                        }).show(getFragmentManager(), "");
            }
            else if(item.getItemId() == R.id.menu_album_multiselect_rotate) {
                // Only the ids are sent with this request.
                RequestSender.sendIdsOfType(selectedIds, connectionHelper, connectionHelper.newTimedRequestId());
            }
            else if(item.getItemId() == R.id.menu_album_multiselect_move) {

                for(int id : selectedIds) {
                    // Each selected id is compared with the user's photo id before any dialog
                    // opens.
                    if(id == SessionManager.getInstance().getUser().getPhotoId()) {
                        InAppNotificationView.InAppNotification.showSuccess(R.string.manageimage_moveprofilepic);
                        // One selected profile picture cancels the whole move, and the mode stays
                        // open because this returns before mode.finish().
                        return true;
                    }
                }


                AlbumChooserDialog d = new AlbumChooserDialog();
                d.setListener(new AlbumChooserDialog.AlbumSelectListener() {
                    @Override
                    public void onAlbumSelected(ResponseBody album) {
                        for(int id : selectedIds) {
                            MediaItem i = adapter.findItemById(id);
                            // An item counts as exclusive when its total is 2; moving any such
                            // item to album code -2 aborts the whole move.
                            boolean isExclusive = i != null && i.total == 2;
                            if(isExclusive && album.code == -2) {
                                InAppNotificationView.InAppNotification.showError(R.string.album_multiselect_movesexprofilepic_error);
                                return;
                            }
                        }
                        // Sends the captured ids with the code of the chosen album.
                        RequestSender.sendIdsWithValue(selectedIds, album.code, connectionHelper, connectionHelper.newTimedRequestId());
                    }
                });
                d.show(getFragmentManager(), "albumchooser");
            }
            else if(item.getItemId() == R.id.menu_album_multiselect_delete) {

                new ConfirmDialogFragment.ConfirmDialogBuilder().setTitleRes(R.string.album_multiselect_delete)
                        .setMessageRes(R.string.album_multiselect_delete_message).setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The delete is sent only when the confirm dialog's positive button is
                        // pressed.
                        RequestSender.sendIds(selectedIds, connectionHelper, connectionHelper.newTimedRequestId());
                    }
                }).show(getFragmentManager(), "");


            }
            // The mode closes right after the action or dialog starts, because the dialogs work
            // from the captured ids.
            mode.finish();
            
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Stopping the selection and clearing the field lets a later long click or menu tap
            // start a new mode.
            adapter.stopSelection();
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored first because the long-click listener checks this field right after starting
            // the mode.
            actionMode = mode;
            adapter.startSelection(mode);
	        actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
            getActivity().getMenuInflater().inflate(R.menu.ugcalbum_contextual, menu);

            // setStatusBarColor exists only from API 21, so older devices keep their status bar
            // color.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.primaryDarkColor));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the contextual menu was not changed.
            return false;
        }
    }


}
