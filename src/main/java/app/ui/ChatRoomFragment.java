/*
 * Shows one chat room as a message list, a horizontal strip of room members, a summary bar built
 * from the room's counters, and a message entry view. onStart registers this fragment and the
 * member adapter on the EventBus and sends a room request through selectRoom. A successful
 * DeleteEntityRequest response then runs enterRoom, and a successful EntityUpdateRequest response
 * refreshes the summary and the member strip. Message lists arrive as MessageListEvent and are
 * shown only when their roomId matches the fragment's roomId, which comes from the arguments and
 * can later be replaced by selectRoom or a ThreadSelectedEvent. userListVisible records whether
 * the member strip is shown and decides what a summary tap or a fling does.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.core.widget.TextViewCompat;

import app.adapters.MessageListAdapter;
import app.adapters.UserListAdapter;
import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.billing.ChatListManager;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.dialogs.ListDialog;
import app.dialogs.MessageDialog;
import app.events.ConversationEvent;
import app.events.MessageListEvent;
import app.events.ThreadSelectedEvent;
import app.base.BaseFragment;
import app.request.ChatRoomRequest;
import app.request.DeleteEntityRequest;
import app.request.EntityUpdateRequest;
import app.util.ChatDialogs;
import app.util.ConnectionHelper;
import app.util.ReportParams;
import app.util.UiHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HorizontalUserListActivity;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.HorizontalListView;

import java.util.ArrayList;

import network.ResponseEvent;

/**
 * Besides the entry listener, the fragment takes panel callbacks (onPanelOpening, onPanelSettled)
 * and back-key handling from its base, and reuses onPanelOpening itself to hide the member strip.
 */
public class ChatRoomFragment extends BaseFragment implements EnterMessageView.EnterMessageListener {

    /**
     * Room shown by this fragment; -1 when the arguments carry no id. It filters incoming
     * MessageListEvents and is the key for every room lookup and request.
     */
    private int roomId;

    /**
     * True while the member strip is visible. It is also sent with EntityUpdateRequest, so the
     * room-info request reflects the strip's current state.
     */
    private boolean userListVisible;

    private ChatMessageListView messageList;

    private MessageListAdapter messageAdapter;
    private UserListAdapter userListAdapter;

    private TextView summaryUserNum;
    private TextView summaryUserText;

    private TextView summaryFriendNum;
    private TextView summaryFriendText;
    private TextView summaryComma;

    private TextView summaryExNum;
    private TextView summaryExText;

    private HorizontalListView userListView;
    private EnterMessageView enterMessageView;

    /**
     * Shows the strip, then checks the selected room: with none selected the activity is closed;
     * if its loaded flag is false, room info is requested and the strip is filled later by
     * refreshRoomInfo.
     */
    private void showUserList() {
        userListVisible = true;
        userListView.setVisibility(View.VISIBLE);
        ChatRoom chatRoom = ChatListManager.getInstance().getSelected();
        if(chatRoom == null) {
            getActivity().finish();
            return;
        }
        if(!chatRoom.loaded) {
            requestRoomInfo();
        }
    }

    /**
     * Looks the room up by roomId, not by the current selection, and does nothing if it is
     * unknown. The summary is always redrawn, but the member list is replaced only once the room's
     * loaded flag is set, so an unloaded room keeps the previous entries.
     */
    private void refreshRoomInfo() {
        ChatRoom r = ChatListManager.getInstance().getById(roomId);
        if (r != null) {
            updateSummary(r);
            Logger.logInfo("WITH SIZE=" + r.loaded);
            if (r.loaded) {
                userListAdapter.clear();
                // The users are copied into a new list before addAll, so the adapter holds its own
                // list rather than the room's collection.
                ArrayList<Profile> profiles = new ArrayList<Profile>(r.users);
                userListAdapter.addAll(profiles);
                userListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the summary from three counters. For example sortKey 5, maxUsers 2 and userCount 3
     * show a bold "5 " with the plural user text, "2 " with the plural second text, a comma, and
     * "3 " with the teaser text. With sortKey 1 or less only the alone text appears, in normal
     * style, and every other part is hidden.
     */
    @SuppressLint("SetTextI18n")
    private void updateSummary(ChatRoom r) {

        if (r.sortKey <= 1) {
            summaryUserNum.setText(R.string.chatroom_summarysticky_u_alone);
            TextViewCompat.setTextAppearance(summaryUserNum, R.style.normalText);
        } else {
            summaryUserNum.setText(r.sortKey + " ");
            TextViewCompat.setTextAppearance(summaryUserNum, R.style.boldText);
        }

        summaryUserText.setVisibility(r.sortKey <= 1 ? View.GONE : View.VISIBLE);
        summaryUserText.setText(r.sortKey > 1 ? R.string.chatroom_summarysticky_u_plur : R.string.chatroom_summarysticky_u_alone);

        // Both the maxUsers number and its label need a non-zero maxUsers and sortKey above 1; the
        // label is singular only when maxUsers is exactly 1.
        summaryFriendNum.setVisibility(r.maxUsers != 0 && r.sortKey > 1 ? View.VISIBLE : View.GONE);
        summaryFriendNum.setText(r.maxUsers + " ");
        summaryFriendText.setVisibility(r.maxUsers != 0 && r.sortKey > 1 ? View.VISIBLE : View.GONE);
        summaryFriendText.setText(r.maxUsers == 1 ? R.string.chatroom_summarysticky_fr_sing : R.string.chatroom_summarysticky_fr_plur);

        // The comma is shown only when both parts around it are shown, so it never trails a hidden
        // number.
        summaryComma.setVisibility(r.maxUsers > 0 && r.userCount > 0 && r.sortKey > 1 ? View.VISIBLE : View.GONE);

        summaryExNum.setVisibility(r.userCount != 0 && r.sortKey > 1 ? View.VISIBLE : View.GONE);
        summaryExNum.setText(r.userCount + " ");
        summaryExText.setVisibility(r.userCount != 0 && r.sortKey > 1 ? View.VISIBLE : View.GONE);

        // The teaser text depends on the server mode: modes 2, 3 and 4 pick by the room's locked
        // state and by whether userCount is exactly 1; any other mode picks only by userCount. A
        // userCount of 0 takes the plural text, but that part is hidden anyway.
        int mode = SessionManager.getInstance().getServerMode();
        int teaser;
        if (mode == 2 || mode == 3 || mode == 4) {
            if (r.userCount == 1) {
                if (r.isLocked()) {
                    teaser = R.string.chatroomteaser_womeninroomS;
                } else if (r.isNoWhispers()) {
                    teaser = R.string.chatroomteaser_meninroomS;
                } else {
                    teaser = R.string.chatroomteaser_meninroomS;
                }
            } else {
                if (r.isLocked()) {
                    teaser = R.string.chatroomteaser_womeninroomP;
                } else if (r.isNoWhispers()) {
                    teaser = R.string.chatroomteaser_meninroomP;
                } else {
                    teaser = R.string.chatroomteaser_meninroomP;
                }
            }
        } else {
            teaser = r.userCount == 1 ? R.string.chatroomteaser_flirterinroomS : R.string.chatroomteaser_flirterinroomP;
        }
        summaryExText.setText(teaser);

    }

    /**
     * A pRoomId of -1 sends no request and leaves roomId unchanged. The title is still looked up
     * with pRoomId, so -1 or an unknown room falls back to the generic chat room title.
     */
    private void selectRoom(int pRoomId) {
        if(pRoomId != -1) {
            final ConnectionHelper connectionHelper = this.connectionHelper;
            // The request is sent before roomId is updated; its reply is handled in onResponse as
            // a ChatRoomRequest or DeleteEntityRequest.
            ServerActions.sendRoomRequest(pRoomId, connectionHelper, connectionHelper.newTimedRequestId());
            this.roomId = pRoomId;
        }
        ChatRoom room = ChatListManager.getInstance().getById(pRoomId);
        if (room != null) {
            ((BaseActivity)getActivity()).setActionBarTitle(room.name);
        } else {
            ((BaseActivity)getActivity()).setActionBarTitleRes(R.string.chatroom_title);
        }
    }

    /**
     * Runs after the room request succeeds. refreshOptionsMenu makes onPrepareOptionsMenu run
     * again so the menu matches the now selected room.
     */
    private void enterRoom() {
        refreshOptionsMenu();
        refreshRoomInfo();
        ChatRoom room = ChatListManager.getInstance().getSelected();
        ((BaseActivity)getActivity()).setActionBarTitle(room != null ? room.name : getResources().getString(R.string.chatroom_title));
        if(room != null) {
            // Rebinds the entry view, replacing the 0 passed in onCreateView with 5 for rooms
            // whose ownerId is positive. With no selected room the earlier binding stays.
            enterMessageView.bind(this, connectionHelper, room.ownerId > 0 ? 5 : 0, -1);
        }
        markRoomRead();
    }

    /**
     * Passes true to refreshContact for roomId; the MessageListEvent handler calls the same method
     * with false.
     */
    private void markRoomRead() {
        MessageSyncManager.getInstance().refreshContact(roomId, true);
    }

    /**
     * Prefixes the message with its hour and minute, then builds the dialog title from the report
     * label, nickname, room label, quoted room name and message. Without a known room a fixed
     * placeholder name is used. The user id is handed to the dialog through setPriority.
     */
    private void reportMessage(String message, long time, final String nickname, int userId) {
        String t = UiHelper.formatHourMinute(time);

        ChatRoom room = ChatListManager.getInstance().getById(roomId);
        String roomname = room != null ? room.name : "kein Raum";
        message = t + " " + message;
        ReportParams param = new ReportParams()
                .setTitle(getResources().getString(R.string.cmd_report_popup) + " " + nickname + " " + getResources().getString(R.string.system_room) + " \"" + roomname + "\".  " + message )
                .setTimestamp(time)
                .setPriority(userId)
                .setCancelable(true)
                .setMessage(getResources().getString(R.string.report_message));

        ChatDialogs.showReportDialog(param, getActivity());
        QuatschaApp.trackEvent("pmdialog", "report_message", "", 0);
    }

    /**
     * Sent through the app-wide connection manager; the reply comes back to onResponse as an
     * EntityUpdateRequest and triggers refreshRoomInfo.
     */
    private void requestRoomInfo() {
        final ConnectionHelper connectionHelper = this.connectionHelper;
        QuatschaApp.getConnectionManager().sendRequest(new EntityUpdateRequest(roomId, userListVisible, connectionHelper, connectionHelper.newTimedRequestId()));
    }

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        super.onResponse(responseEvent);
        // This check stands apart from the chain below, so each response is also tested against
        // the other two request types.
        if(responseEvent.getRequest() instanceof DeleteEntityRequest) {
            if(responseEvent.isFailed()) {
                // The server's message is shown when it has one; otherwise a generic error for
                // entering the room.
                String msg = TextUtils.isEmpty(responseEvent.getMessage()) ? getString(R.string.chat_enter_room_err) : responseEvent.getMessage();
                new MessageDialog.MessageDialogBuilder()
                        .setMessage(msg)
                        .setOkListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so confirming it is the only way
                                // out and always closes the activity instead of leaving a room
                                // that failed to open.
                                getActivity().finish();
                            }
                        }).setCancelable(false).show(getActivity().getSupportFragmentManager(), "roomerror");
            } else {
                Logger.logInfo("GOT ENTERCHATROOM RESPONSE");
                enterRoom();
            }
        }
        // Failed ChatRoomRequests get the shared error display, while failed room-info updates are
        // dropped and the previous data stays on screen.
        if(responseEvent.getRequest() instanceof ChatRoomRequest) {
            if(responseEvent.isFailed()) {
                UiHelper.showResponseError(responseEvent);
            }
        } else if(responseEvent.getRequest() instanceof EntityUpdateRequest) {
            if(!responseEvent.isFailed()) {
                Logger.logInfo("GOT ROOMINFO RESPONSE");
                refreshRoomInfo();
            }
        }
    }

    /**
     * Hides the member strip. The summary tap and the fling gesture call this too, so the flag and
     * the view always change together.
     */
    @Override
    public void onPanelOpening() {
        userListVisible = false;
        userListView.setVisibility(View.GONE);
    }

    @Override
    public void onPanelSettled() {
        // Null-checked because the callback can arrive while messageList is not yet set.
        if(messageList != null) {
            messageList.scrollToBottom();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the open entry options and is consumed; only a second press reaches
        // the base handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && enterMessageView.isOptionsVisible()) {
            enterMessageView.resetInput();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult Fragment ");

        // Only the three request codes the entry view starts are forwarded. Any exception is
        // logged so a failed result cannot crash the fragment, and other codes are ignored without
        // calling super.
        switch (requestCode) {
            case 1231:
            case 1232:
            case 1233:
                try {
                    enterMessageView.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    Logger.logError("activityRes", ex);
                }
                break;
            default:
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
        // Without this the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chatroom, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chatroom, container, false);
        View summarySticky = v.findViewById(R.id.chatroom_summarysticky);
        summaryUserNum = v.findViewById(R.id.chatroom_summarysticky_u_num);
        summaryUserText = v.findViewById(R.id.chatroom_summarysticky_u_text);

        summaryFriendNum = v.findViewById(R.id.chatroom_summarysticky_fr_num);
        summaryFriendText = v.findViewById(R.id.chatroom_summarysticky_fr_text);
        summaryComma = v.findViewById(R.id.chatroom_summarysticky_comma);

        summaryExNum = v.findViewById(R.id.chatroom_summarysticky_ex_num);
        summaryExText = v.findViewById(R.id.chatroom_summarysticky_ex_text);

        messageList = (ChatMessageListView)v.findViewById(R.id.chatroom_msglist);
        enterMessageView = (EnterMessageView) v.findViewById(R.id.chatroom_entermessage);

        // The -1 default makes selectRoom skip its request when no id was passed.
        roomId = getArguments().getInt("a.c.room_id", -1);

        userListAdapter = new UserListAdapter(this);
        userListView = (HorizontalListView)v.findViewById(R.id.chatroom_horizontaluserlist);
        userListView.setAdapter(userListAdapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the member list screen with the clicked user's id, after a bounds check
                // against the adapter's count.
                if(userListAdapter != null && userListAdapter.getCount() > position) {
                    Intent intent = new Intent(getActivity(), HorizontalUserListActivity.class);
                    Profile p = userListAdapter.getItem(position - 1);
                    intent.putExtra("a.c.userlist_userid", p.getUserId());
                    startActivity(intent);
                }
            }
        });

        // The strip starts visible, so the first tap on the summary hides it and the next one runs
        // showUserList again.
        userListVisible = true;
        summarySticky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userListVisible) {
                    ChatRoomFragment.this.onPanelOpening();
                } else {
                    showUserList();
                }
            }
        });

        // A fling on the message list hides a visible strip after 400 ms through the base handler.
        // Returning false leaves the touch unconsumed, so the list keeps its own scrolling.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(userListVisible) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChatRoomFragment.this.onPanelOpening();
                        }
                    }, 400);
                }
                return false;
            }
        });

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        messageList.setDivider(null);
        messageList.setLoadingView(R.layout.view_chatroom_loadingheader);
        // Fired when the list wants older entries. The sync manager loads roomId's history, and
        // the result returns as a MessageListEvent with the loadingMore flag.
        messageList.setChatMessageListener(new ChatMessageListView.ChatMessageListener() {
            @Override
            public void loadOlderMessages() {
                MessageSyncManager.getInstance().loadContactHistory(roomId);
            }
        });

        messageAdapter = new MessageListAdapter(getActivity());
        messageList.setAdapter(messageAdapter);

        // Removes any user dialog still shown under the tag the long-press menu uses, such as one
        // left over after the view was recreated.
        dismissDialog("userdiag");

        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Entries are looked up by the item id cast to int, not by list position. Any
                    // failure in the lookup or dialog setup is caught below and the press goes
                    // unconsumed.
                    final ChatEntry item = messageAdapter.getItem((int)id);
                    if (item != null) {
                        if(item.getUserId() > 0) {
                            // Admins and VIPs get eight entries, everyone else the first three.
                            // The switch below relies on this array order, so entries must be
                            // added only in matching order.
                            boolean isAdmin = SessionManager.getInstance().getUser() != null && (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip());
                            String[] values = new String[isAdmin ? 8 : 3];
                            values[0] = getString(R.string.report_message);
                            values[1] = getString(R.string.entermsg_contextmenu_profile);
                            values[2] = "@" + item.getUsername();

                            if (isAdmin) {
                                values[3] = getString(R.string.cmd_gag);
                                values[4] = getString(R.string.cmd_ungag);
                                values[5] = getString(R.string.cmd_quiet);
                                values[6] = getString(R.string.cmd_unquiet);
                                values[7] = getString(R.string.cmd_kick);
                            }

                            new ListDialog.ListDialogBuilder().setCancelable(true).setItems(values).setItemListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A minimal profile holding just nickname and user id is built
                                    // for the moderation commands.
                                    Profile profile = new Profile();
                                    profile.setNickname(item.getUsername());
                                    profile.setUserId(item.getUserId());
                                    switch (which) {
                                        case 0:
                                            reportMessage(item.getText(), item.getTimestamp(), item.getUsername(), item.getUserId());
                                            break;
                                        case 1:
                                            UiHelper.openProfile(getActivity(), item.getUserId());
                                            break;
                                        case 2:
                                            enterMessageView.setText("@" + item.getUsername() + " ");
                                            break;
                                        case 3:
                                            ActionCommands.gagUser(profile, getActivity());
                                            break;
                                        case 4:
                                            ActionCommands.ungagUser(profile);
                                            break;
                                        case 5:
                                            ActionCommands.quietUser(profile, getActivity());
                                            break;
                                        case 6:
                                            ActionCommands.unquietUser(profile);
                                            break;
                                        case 7:
                                            ActionCommands.kickUser(profile);
                                            break;
                                    }
                                }
                            }).show(getFragmentManager(), "userdiag");
                            // Consumes the long press so the single-click handler does not also
                            // open the profile. Entries without a positive user id fall through
                            // and return false.
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError("", ex);
                }
                return false;
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Same id-based lookup as the long press; entries without a positive user id
                    // do nothing.
                    ChatEntry item = messageAdapter.getItem((int)id);
                    if (item != null) {
                        if (item.getUserId() > 0) {
                            UiHelper.openProfile(getActivity(), item.getUserId());
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError("", ex);
                }
            }
        });

        // Initial binding with 0; enterRoom rebinds once the room is known.
        enterMessageView.bind(this, connectionHelper, 0, -1);

        messageList.requestFocus();



        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(enterMessageView != null) {
            // Null-checked because onDestroy can run without onCreateView ever having set the
            // view.
            enterMessageView.release();
        }
    }

    /**
     * Called on the main thread by EventBus. A list for roomId replaces the shown messages; an
     * event with roomId -1 only triggers a refresh of this room with false; lists for other rooms
     * are ignored.
     */
    public void onEventMainThread(MessageListEvent event) {
        if(roomId == event.roomId) {
            if(messageList != null) {
                messageList.setMessages(event.messages, event.loadingMore);
            }
        } else if(event.roomId == -1) {
            MessageSyncManager.getInstance().refreshContact(roomId, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_chatroom_userinroom) {
            UiHelper.openUserSearch(getActivity(), 9, roomId);
            return true;
        } else  if(item.getItemId() == R.id.menu_chatroom_invite) {
            UiHelper.openUserSelectForRoom(getActivity(), roomId);
            return true;
        } else if(item.getItemId() == R.id.menu_chatroom_options || item.getItemId() == R.id.menu_chatroom_roominfo) {
            UiHelper.openChatRoomOptions(getActivity(), roomId);
            return true;
        } else if(item.getItemId() == R.id.menu_chatroom_toplist) {
            UiHelper.openUserSearch(getContext(), 22, -1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with showBanner in onResume, so the banner exists only while the fragment is
        // resumed.
        UiHelper.removeBanner(getActivity());
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Depends on the selected room, not on roomId. With no selection invite and options are
        // hidden, room info is shown, and the top list is hidden.
        ChatRoom c = ChatListManager.getInstance().getSelected();
        if(c != null && c.isNoMedia()) {
            menu.findItem(R.id.menu_chatroom_invite).setVisible(true);
            menu.findItem(R.id.menu_chatroom_options).setVisible(true);
            menu.findItem(R.id.menu_chatroom_roominfo).setVisible(false);
        } else {
            menu.findItem(R.id.menu_chatroom_invite).setVisible(false);
            menu.findItem(R.id.menu_chatroom_options).setVisible(false);
            menu.findItem(R.id.menu_chatroom_roominfo).setVisible(true);
        }

        if(c != null && c.isPublic()) {
            menu.findItem(R.id.menu_chatroom_toplist).setVisible(true);
        } else {
            menu.findItem(R.id.menu_chatroom_toplist).setVisible(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.showBanner(getActivity(), "chatroom");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment and the member adapter are registered before selectRoom sends its request,
        // so events caused by it can reach them. onStop must unregister both, because EventBus
        // rejects registering the same subscriber twice.
        de.greenrobot.event.EventBus.getDefault().register(this);
        de.greenrobot.event.EventBus.getDefault().register(userListAdapter);
        if(enterMessageView != null) {
            enterMessageView.registerEventBus();
        }
        selectRoom(roomId);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(enterMessageView != null) {
            enterMessageView.unregisterEventBus();
        }
        // Unregistering here stops events from updating views while the fragment is stopped;
        // onStart registers again.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        de.greenrobot.event.EventBus.getDefault().unregister(userListAdapter);
    }

    public void onEventMainThread(ThreadSelectedEvent threadSelectedEvent) {
        // A roomId of -1 closes the screen. Otherwise the new id is taken from the selected room
        // rather than from the event, and the room is requested again.
        if(threadSelectedEvent.roomId == -1) {
            getActivity().finish();
        } else {
            ChatRoom room = ChatListManager.getInstance().getSelected();
            roomId = room.id;
            selectRoom(roomId);
        }
    }

    public void onEventMainThread(ConversationEvent pEvent) {
        // Any conversation change re-requests room info, which refreshes the summary and member
        // strip once the reply succeeds.
        requestRoomInfo();
    }
}
