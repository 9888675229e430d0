/*
 * Shows one chat group: a header with picture and name, a collapsible horizontal strip of members,
 * the message list and an input view. onCreateView takes the group id from the arguments and reads
 * the group from FeedCache, closing the activity when none is cached. onStart subscribes to
 * EventBus and then asks for online info, messages and members. A MessageListEvent fills the
 * message list, a FeedChangeEvent re-reads the group and redraws header and menu, and a
 * UserSearchRequest response fills the strip and is stored on the group. summaryExpanded is shared
 * by the header tap, the fling gesture and updateHeader, which all open or close the strip.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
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
import at.meldalin.quatscha.activities.HorizontalUserListActivity;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.adapters.MessageListAdapter;
import app.adapters.UserListAdapter;
import app.billing.ActionCommands;
import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ListDialog;
import app.events.FeedChangeEvent;
import app.events.MessageListEvent;
import app.base.BaseFragment;
import app.request.NameIdRequest;
import app.request.UserSearchRequest;
import app.util.ChatDialogs;
import app.util.ReportParams;
import app.util.UiHelper;

import network.ResponseEvent;

import java.util.ArrayList;

public class GroupFragment extends BaseFragment implements EnterMessageView.EnterMessageListener {
    private QuatschaImageView groupPicView;
    private TextView groupNameView;
    private EnterMessageView enterMessageView;
    private ChatMessageListView messageList;
    private UserListAdapter userAdapter;
    private HorizontalListView userListView;
    private MessageListAdapter messageAdapter;
    private View notInterestedView;
    /**
     * True while the member strip is shown; set to true in onCreateView, false by onPanelOpening,
     * true again by expandSummary.
     */
    private boolean summaryExpanded;
    /**
     * Cached copy of the group from FeedCache; replaced on every matching FeedChangeEvent, and
     * null only when onCreateView found nothing and closed the screen.
     */
    private ChatUser group;
    /**
     * Read from the arguments under "a.c.group_id", with -1 when the key is absent; every request,
     * event filter and intent of this screen uses it.
     */
    private int groupId;

    /**
     * Opposite of onPanelOpening; after showing the strip it either fills it from the group's
     * cached friends or sends a member search.
     */
    private void expandSummary() {
        summaryExpanded = true;
        userListView.setVisibility(View.VISIBLE);
        refreshUserList();
    }

    /**
     * Ids of zero or below get the generic users icon instead of a server image load. For groups
     * where isMaleFriend is true, the member strip is collapsed and the input shows the closed
     * text. This runs again after every FeedChangeEvent re-reads the group.
     */
    private void updateHeader() {
        groupNameView.setText(group.name);
        if (group.id <= 0) {
            groupPicView.setImageResource(R.drawable.nd_ic_menu_users);
        } else {
            // Positive ids load the group image from the server through the thread handler set in
            // onCreateView.
            groupPicView.setImageFitType(4);
            groupPicView.loadImage(group.id, MultimediaContentType.GroupImage, -1, true);
        }
        // Uses onPanelOpening to collapse the strip; userListView must already be set, which
        // onCreateView ensures by calling this method last.
        if (group.isMaleFriend()) {
            this.onPanelOpening();
        }
        if (group.isMaleFriend()) {
            enterMessageView.setNotAllowedToContact(getResources().getString(R.string.group_closed_text));
        }
    }

    private void updateUserList(ArrayList<Profile> userList) {
        // Skipped while the adapter is null; otherwise the list is cleared before adding, so a
        // repeated result replaces the members instead of appending them.
        if (userAdapter != null) {
            userAdapter.clear();
            userAdapter.addAll(userList);
            userAdapter.notifyDataSetChanged();
        }
    }

    private void deleteGroup() {
        // FeedCache takes a list, so the single group id is wrapped in a one-element list.
        ArrayList<Integer> groups = new ArrayList<Integer>(1);
        groups.add(groupId);
        FeedCache.getInstance().requestRemove(groups);
        QuatschaApp.trackEvent("group", "delete", "", 0L);
        // Closes the whole activity right after the remove request is queued; the request is not
        // awaited.
        this.getActivity().finish();
    }

    private void requestMessages() {
        MessageSyncManager.getInstance().refreshGroup(groupId);
    }

    private void requestOnlineInfo() {
        // Sends the same one-element list of this group's id to FeedCache.requestBulkRemove;
        // called on start and after each MessageListEvent for this group.
        ArrayList<Integer> groups = new ArrayList<Integer>(1);
        groups.add(groupId);
        FeedCache.getInstance().requestBulkRemove(groups);
    }

    private void reportMessage(String text, long timestamp, String user, int userId) {
        // The dialog text is the message time from UiHelper.formatHourMinute, a space, then the
        // message text.
        String dialogText = UiHelper.formatHourMinute(timestamp) + " " + text;
        // The title joins the report prompt, the user name, the room label and the quoted word
        // group; the sender's id is passed as the priority value.
        ChatDialogs.showReportDialog(new ReportParams()
                .setTitle(getResources().getString(R.string.cmd_report_popup) + " " + user + " "
                        + getResources().getString(R.string.system_room) + " \"group\".  " + dialogText)
                .setTimestamp(timestamp).setPriority(userId).setCancelable(true)
                .setMessage(getResources().getString(R.string.report_message)), getActivity());

        QuatschaApp.trackEvent("group", "report_message", "", 0L);
    }

    public void refreshUserList() {
        // No member lookup is made for groups where isMaleFriend is true, matching the collapsed
        // strip in updateHeader.
        if (group != null && !group.isMaleFriend()) {
            ArrayList<Profile> friends = group.getFriends();
            // A null friend list means no search result has been stored yet; once onResponse calls
            // setFriends, later refreshes reuse that list without a network request.
            if (friends == null) {
                // 10: users of this group
                ActionCommands.sendUserSearchRequest(10, null, 0, true, groupId, connectionHelper,
                        connectionHelper.newTimedRequestId());
            } else {
                updateUserList(friends);
            }
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
        // Only failures of NameIdRequest are handled here, by showing the error; successful
        // results need no action on this screen.
        if (response.getRequest() instanceof NameIdRequest) {
            if (response.isFailed()) {
                UiHelper.showResponseError(response);
            }
        } else if (response.getRequest() instanceof UserSearchRequest) {
            UserSearchRequest request = (UserSearchRequest) response.getRequest();
            // Mode 10 matches the search sent in refreshUserList; failed searches leave the strip
            // and the group's friend list unchanged.
            if (!response.isFailed() && request.mode == 10) {
                updateUserList((ArrayList<Profile>) response.getData());
                // Storing the result on the group lets refreshUserList and expandSummary show the
                // members later without asking again.
                group.setFriends((ArrayList<Profile>) response.getData());
            }
        }
    }

    @Override
    public void onPanelOpening() {
        // Collapses the strip; used by updateHeader, the header tap and a fling on the message
        // list.
        summaryExpanded = false;
        userListView.setVisibility(View.GONE);
    }

    @Override
    public void onPanelSettled() {
        // Guarded because the list is only set once onCreateView has run.
        if (messageList != null) {
            messageList.scrollToBottom();
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back first closes the input options and is consumed; only when no options are shown does
        // it go to the base fragment.
        if (keycode == KeyEvent.KEYCODE_BACK && enterMessageView.isOptionsVisible()) {
            enterMessageView.resetInput();
            return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult Fragment ");
        // Only the three request codes of the input view are forwarded; results for any other code
        // are ignored.
        switch (requestCode) {
            case 1231:
            case 1232:
            case 1233:
                try {
                    enterMessageView.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // An exception while the input view handles the result is logged and
                    // swallowed, so the fragment keeps running.
                    Logger.logError("activityRes", e);
                }
                break;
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
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group, container, false);
        groupNameView = (TextView) v.findViewById(R.id.group_name);
        groupPicView = (QuatschaImageView) v.findViewById(R.id.group_pic);
        groupPicView.setThreadHandler(threadHandler);
        messageList = (ChatMessageListView) v.findViewById(R.id.group_msglist);
        enterMessageView = (EnterMessageView) v.findViewById(R.id.group_entermessage);

        // Missing argument gives -1, which then finds no cached group and closes the screen below.
        groupId = getArguments().getInt("a.c.group_id", -1);
        // The first cached entry for the id is used as the group; an empty result leaves group
        // null.
        group = FeedCache.getInstance().getPinnedFor(groupId).isEmpty() ? null
                : FeedCache.getInstance().getPinnedFor(groupId).get(0);

        // group not available, close the screen
        if (group == null) {
            this.getActivity().finish();
            // Returning null means no view is created, so the rest of the setup, including
            // userListView and messageAdapter, does not run.
            return null;
        }

        // A dialog with the same tag left from an earlier instance is dismissed before a new one
        // can be shown.
        dismissDialog("notinterested");
        notInterestedView = v.findViewById(R.id.group_notinterested);
        notInterestedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] cmds = {GroupFragment.this.getString(R.string.groupoption_deletetitle),
                        GroupFragment.this.getString(R.string.cmd_block)};
                new ListDialog.ListDialogBuilder().setCancelable(true).setItems(cmds)
                        .setTitle(R.string.pmdialog_notinterested)
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                // Item 0 is the delete entry and item 1 the block entry, in the
                                // order of cmds above.
                                if (which == 0) {
                                    // delete the group
                                    deleteGroup();
                                } else if (which == 1) {
                                    // block the group's contact
                                    Profile p = new Profile();
                                    p.setUserId(group.gender);
                                    p.setNickname(group.location);
                                    ChatDialogs.showBlockDialog(getFragmentManager(), p);
                                }
                            }
                        }).show(getFragmentManager(), "notinterested");
            }
        });

        userAdapter = new UserListAdapter(this);
        userListView = (HorizontalListView) v.findViewById(R.id.group_horizontaluserlist);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long offset) {
                // The clicked position is reduced by one before indexing the adapter, so a tap at
                // position 3 opens the member at adapter index 2.
                int pos = position - 1;
                Logger.logInfo("position: " + pos);
                Intent intent = new Intent(getActivity(), HorizontalUserListActivity.class);
                // The member list screen gets both the group id and the id of the tapped user.
                intent.putExtra("a.c.group_id", groupId);
                intent.putExtra("a.c.userlist_userid", userAdapter.getItem(pos).getUserId());
                GroupFragment.this.startActivity(intent);
            }
        });
        summaryExpanded = true;

        View rulesFrame = v.findViewById(R.id.group_summarysticky);
        rulesFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // only if not locked.
                if (!group.isMaleFriend()) {
                    // Each tap on the sticky header toggles the strip: collapse when open, expand
                    // (and load members) when closed.
                    if (summaryExpanded) {
                        GroupFragment.this.onPanelOpening();
                    } else {
                        GroupFragment.this.expandSummary();
                    }
                }

            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling only does something while the strip is open; it closes the strip and
                // consumes the gesture, otherwise false lets the list handle the touch.
                if (summaryExpanded) {
                    GroupFragment.this.onPanelOpening();
                    return true;
                }
                return false;
            }
        });

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the message list goes through the detector, so a fling anywhere
                // on the list can close the strip.
                return gestureDetector.onTouchEvent(event);
            }
        });

        messageList.setLoadingView(R.layout.view_chatroom_loadingheader);
        messageList.setChatMessageListener(new ChatMessageListView.ChatMessageListener() {
            @Override
            public void loadOlderMessages() {
                // Called by the list when older messages are needed; the request goes to
                // MessageSyncManager with this group's id.
                MessageSyncManager.getInstance().loadGroupHistory(groupId);
            }
        });

        dismissDialog("userdiag");
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The entry is looked up by the row id cast to int, not by the position argument.
                final ChatEntry item = messageAdapter.getItem((int) id);
                // no context menu for messages of the system user
                if (item == null || item.getUserId() <= 0) {
                    return false;
                }

                String[] cmds = {getString(R.string.report_message),
                        getString(R.string.entermsg_contextmenu_profile), "@" + item.getUsername()};

                new ListDialog.ListDialogBuilder().setCancelable(true).setItems(cmds)
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                // Indexes follow cmds: 0 reports the message, 1 opens the sender's
                                // profile, 2 puts an @mention of the sender into the input.
                                if (which == 0) {
                                    reportMessage(item.getText(), item.getTimestamp(), item.getUsername(),
                                            item.getUserId());
                                } else if (which == 1) {
                                    UiHelper.openProfile(getActivity(), item.getUserId());
                                } else if (which == 2) {
                                    enterMessageView.setText("@" + item.getUsername() + " ");
                                }
                            }
                        }).show(getFragmentManager(), "userdiag");
                return true;
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long offset) {
                // As for the long click, the entry is found through the row id, here named offset.
                final ChatEntry item = messageAdapter.getItem((int) offset);
                // messages of the system user have no profile
                if (item == null || item.getUserId() <= 0) {
                    return;
                }
                UiHelper.openProfile(getActivity(), item.getUserId());
            }
        });

        // The adapter is attached before updateHeader runs, so messageAdapter is set before any
        // message event or click can reach it.
        messageAdapter = new MessageListAdapter(getActivity());
        messageList.setAdapter(messageAdapter);
        // 2: group chat mode
        enterMessageView.bind(this, connectionHelper, 2, groupId);
        // Called last because updateHeader may call onPanelOpening, which needs userListView from
        // the steps above.
        updateHeader();
        messageList.requestFocus();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (enterMessageView != null) {
            enterMessageView.release();
        }
    }

    public void onEventMainThread(MessageListEvent result) {
        // Events for other groups are ignored; the id check keeps one fragment from showing
        // another group's messages.
        if (groupId == result.groupId) {
            if (messageList != null) {
                messageList.setMessages(result.messages, result.loadingMore);
            }

            // A saved scroll position above zero hides the not-interested bar; otherwise it is
            // shown only for a non-empty list when isMaleGroup is false and there is no rating,
            // and in all other cases its visibility stays as it was.
            if (messageList != null && messageList.savedPosition > 0) {
                notInterestedView.setVisibility(View.GONE);
            } else if (result.messages.size() > 0 && !group.isMaleGroup() && !group.hasRating()) {
                notInterestedView.setVisibility(View.VISIBLE);
            }
            requestOnlineInfo();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each menu id returns true once handled; unknown ids go to the base fragment.
        if (item.getItemId() == R.id.menu_group_options) {
            UiHelper.openGroupOptions(getActivity(), groupId);
            return true;
        }

        if (item.getItemId() == R.id.menu_group_invite) {
            // With a rating, invite first asks for confirmation and then opens the home event for
            // group.rating instead of user selection.
            if (group.hasRating()) {
                new ConfirmDialogFragment.ConfirmDialogBuilder().setTitleRes(R.string.activityevent_connectedgroup_title)
                        .setMessageRes(R.string.activityevent_connectedgroup_message).setCancelable(true)
                        .setPositiveRes(R.string.activityevent_connectedgroup_action)
                        .setPositiveListener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UiHelper.openHomeEvent(GroupFragment.this.getContext(), 0, group.rating);
                            }
                        }).show(getFragmentManager(), "");
                return true;
            } else {
                UiHelper.openUserSelectForGroup(getActivity(), groupId);
                return true;
            }
        }

        if (item.getItemId() == R.id.menu_group_useringroup) {
            // Mode 10 is the same member search that refreshUserList sends.
            UiHelper.openUserSearch(getActivity(), 10, groupId);
            return true;
        }

        if (item.getItemId() == R.id.menu_group_activityevent) {
            UiHelper.openHomeEvent(GroupFragment.this.getContext(), 0, group.rating);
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
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // For groups where isMaleFriend is true, invite and member list are hidden; otherwise
        // invite shows only when isMaleGroup is true, and a null group hides invite.
        if (group != null && group.isMaleFriend()) {
            menu.findItem(R.id.menu_group_invite).setVisible(false);
            menu.findItem(R.id.menu_group_useringroup).setVisible(false);
        } else if (group != null && group.isMaleGroup()) {
            menu.findItem(R.id.menu_group_invite).setVisible(true);
        } else {
            menu.findItem(R.id.menu_group_invite).setVisible(false);
        }

        // The activity event entry is shown only when the group has a rating, matching the handler
        // in onOptionsItemSelected.
        if (group != null && group.hasRating()) {
            menu.findItem(R.id.menu_group_activityevent).setVisible(true);
        } else {
            menu.findItem(R.id.menu_group_activityevent).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.showBanner(getActivity(), "group");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (enterMessageView != null) {
            enterMessageView.registerEventBus();
        }
        // Subscribing before the requests below means events posted in reply can already reach
        // this fragment and the user adapter.
        de.greenrobot.event.EventBus.getDefault().register(this);
        if (userAdapter != null) {
            de.greenrobot.event.EventBus.getDefault().register(userAdapter);
        }
        // The three requests run on every start, so returning to the screen reloads online info,
        // messages and members.
        requestOnlineInfo();
        requestMessages();
        refreshUserList();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (enterMessageView != null) {
            enterMessageView.unregisterEventBus();
        }
        // Unregister failures are ignored so that the rest of onStop still runs.
        try {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        try {
            if (userAdapter != null) {
                de.greenrobot.event.EventBus.getDefault().unregister(userAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The group is read from the cache again so the header and the menu show its new state. The
     * member list is reloaded only when the event is marked pinned.
     */
    public void onEventMainThread(FeedChangeEvent result) {
        // The event's role field is compared with this group's id; events for other ids are
        // ignored.
        if (result.role == groupId) {
            // Takes the first cached entry again, replacing the old group object, so later checks
            // like isMaleFriend see the new state.
            group = FeedCache.getInstance().getPinnedFor(groupId).get(0);
            updateHeader();
            // The menu is rebuilt because invite, member list and activity event visibility depend
            // on the group's state.
            refreshOptionsMenu();
            if (result.pinned) {
                Logger.logInfo("REQUEST GROUP ONLINE INFO " + groupId + " expanded=" + summaryExpanded);
                refreshUserList();
            }
        }
    }
}
