/*
 * Shows a private message thread with one partner: a collapsible profile panel, the message list,
 * a typing indicator and a message input. onStart reads the partner id from the arguments, binds
 * the input view, asks MessageSyncManager to refresh the thread and requests the partner profile.
 * The profile response, handled in onResponse, stores the partner, binds the panels and then gets
 * permission data from the SessionManager cache or, on a miss, through an AccountInfoRequest. Bus
 * events, registered from onStart to onStop, update the list, read state and typing indicator, but
 * only for the matching partner id. The partner field stays null until the profile arrives, so the
 * menu hides its partner actions and the long-press and not-interested dialogs open only once it
 * is set.
 */
package app.ui;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HorizontalProfilePicListActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.PrivateMessageWritingView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.UserProfileShortView;

import app.adapters.MessageListAdapter;
import app.billing.ActionCommands;
import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.billing.SessionManager;
import androidx.core.content.ContextCompat;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ListDialog;
import app.dialogs.CommonInterestsDialog;
import app.events.AvatarUpdateEvent;
import app.events.MessageListEvent;
import app.events.MessageReadEvent;
import app.events.MessageStatusEvent;
import app.base.BaseFragment;
import app.model.PmPermissionData;
import app.request.AccountInfoRequest;
import app.request.ChatRoomRequest;
import app.request.ProfileRequest;
import app.util.ChatDialogs;
import app.util.ReportParams;
import app.util.UiHelper;
import network.ResponseEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PrivateMessageFragment extends BaseFragment implements EnterMessageView.EnterMessageListener {

    private ChatMessageListView messageList;
    /**
     * Set in onStart from the argument "a.c.pm_partner_user_id", or -1 if that argument is absent;
     * every bus event is compared against it, so events for other threads are ignored.
     */
    private int partnerId;
    /**
     * Null until a ProfileRequest response arrives; bindPartner treats a null profile as a deleted
     * user.
     */
    private Profile partner;
    private EnterMessageView enterMessageView;
    private View detailsView, summaryView, emptyView;
    /**
     * Mirrors whether detailsView is visible; it starts true and is changed only by showDetails
     * and onPanelOpening, so the toggle logic stays correct.
     */
    private boolean detailsExpanded = true;
    private Button notInterestedButton;
    private PrivateMessageWritingView writingView;
    private MessageListAdapter adapter;


    /**
     * Reads partner's nickname, so partner must be non-null; the menu shows the report item only
     * once the profile is loaded. The partner id is passed to setPriority.
     */
    private void reportUser() {
        ReportParams params = new ReportParams().setCancelable(true).setPriority(partnerId).setTitle(getResources().getString(R.string.cmd_report_popup)+" "+partner.getNickname()).setMessage(getResources().getString(R.string.usermenu_report));
        ChatDialogs.showReportDialog(params, getActivity());
        QuatschaApp.trackEvent("pmdialog", "report_user", "", 0L);
    }

    /**
     * Counterpart of onPanelOpening; both set the visibility and the flag together.
     */
    private void showDetails() {
        detailsView.setVisibility(View.VISIBLE);
        detailsExpanded = true;
    }


    /**
     * Fills the detail and summary panels from the profile and attaches their click handlers. It
     * is called from onResponse only for responses that do not come from the cache.
     */
    private void bindPartner(final Profile profile) {

        QuatschaImageView profilePic = (QuatschaImageView) detailsView.findViewById(R.id.pm_detail_profilepic);
        View userPicsView = detailsView.findViewById(R.id.pm_detail_userpics);
        View interestsView = detailsView.findViewById(R.id.pm_detail_userinterests);
        // For a null profile, only the three clickable views get a handler that shows the
        // deleted-user error, and everything else in the panels is left as it was.
        if (profile == null) {
            View.OnClickListener deletedOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppNotificationView.InAppNotification.showError(R.string.profile_deleteduser);
                }
            };
            profilePic.setOnClickListener(deletedOnClick);
            userPicsView.setOnClickListener(deletedOnClick);
            interestsView.setOnClickListener(deletedOnClick);
            return;
        }
        writingView.setNickname(profile.getNickname());
        writingView.loadProfilePic(profile, threadHandler);

        //user details panel
        userPicsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture list opens only when getLastOnline() is above zero; the same value
                // chooses the plural text below, so a value of 3 picks the form for 3.
                if (profile.getLastOnline() > 0) {
                    Intent intent = new Intent(getActivity(), HorizontalProfilePicListActivity.class);
                    intent.putExtra("a.c.user_id", profile.getUserId());
                    startActivity(intent);
                }
            }
        });
        TextView picsCount = (TextView) detailsView.findViewById(R.id.pm_detail_piccount);
        picsCount.setText(getResources().getQuantityString(R.plurals.pm_piccount, profile.getLastOnline(), profile.getLastOnline()));

        interestsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside server modes 3 and 4, the profile is passed to a CommonInterestsDialog
                // under the key "other"; in those two modes, the profile activity opens at tab 1
                // instead.
                if (SessionManager.getInstance().getServerMode() != 3 && SessionManager.getInstance().getServerMode() != 4) {
                    CommonInterestsDialog commonDialog = new CommonInterestsDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("other", profile);
                    commonDialog.setArguments(bundle);
                    commonDialog.show(getFragmentManager(), "commoninterests");
                } else {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("a.c.user_id", profile.getUserId());
                    intent.putExtra("a.c.openproftab", 1);
                    startActivity(intent);
                }

            }
        });

        ImageView picbatch = (ImageView) detailsView.findViewById(R.id.pm_detail_picBatch);
        if (profile.hasAnyBadge()) {
            picbatch.setVisibility(View.VISIBLE);
            picbatch.setImageResource(profile.getBadgeIcon(true));
        } else {
            picbatch.setVisibility(View.GONE);
        }


        TextView interestsText = (TextView) detailsView.findViewById(R.id.pm_detail_interests);

        // In server modes 3 and 4, the row shows the marker color and social profile icon;
        // otherwise it counts the common answers with the logged-in user, so 2 shared answers
        // choose the plural text for 2.
        if (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4) {
            interestsView.setBackgroundColor(getResources().getColor(profile.getMarkerColor()));
            interestsText.setText(R.string.profiletab_usertype);
            ImageView statusIcon = (ImageView) detailsView.findViewById(R.id.pm_detail_interestsicon);
            statusIcon.setImageResource(profile.getSocialProfileIcon());

        } else {
            int commonInterestsCount = profile.getCommonAnswers(SessionManager.getInstance().getUser()).size();
            interestsText.setText(getResources().getQuantityString(R.plurals.pm_interests, commonInterestsCount, commonInterestsCount));
        }


        //summary view
        TextView nicknameView = (TextView) summaryView.findViewById(R.id.pm_summary_nickname);
        nicknameView.setText(profile.getNickname());
        profilePic.setThreadHandler(threadHandler);
        UiHelper.setProfileImage(profile, profilePic, 2);

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile by the partnerId field rather than by the bound profile's own
                // id.
                UiHelper.openProfile(getActivity(), partnerId);
            }
        });

        //detail view
        ImageView userMuted = (ImageView) detailsView.findViewById(R.id.pm_detail_verified);
        // The view with id pm_detail_verified takes its selected state from isMuted, and
        // pm_detail_friend takes it from isVerified.
        userMuted.setSelected(profile.isMuted());
        ImageView userVerified = (ImageView) detailsView.findViewById(R.id.pm_detail_friend);
        userVerified.setSelected(profile.isVerified());

        ImageView usertypeImage = (ImageView) detailsView.findViewById(R.id.pm_detail_usertype);
        usertypeImage.setImageResource(profile.getMarkerDrawable());

        UserProfileShortView userProfileShort = (UserProfileShortView) summaryView.findViewById(R.id.pm_summary_userprofile);
        userProfileShort.bindProfile(profile.getGender(), profile.getAge(), profile.getLocationId(), profile.isLocked(), false);

        TextView poke = (TextView) detailsView.findViewById(R.id.pm_detail_poketext);
        // Pinned and recommended shows the match label on dark red; recommended alone shows the
        // other label on yellow; any other profile hides the label.
        if (profile.isPinned() && profile.isRecommended()) {
            poke.setVisibility(View.VISIBLE);
            poke.setText(R.string.profile_pokematch);
            poke.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkred_lesstransparent));
        } else if (profile.isRecommended()) {
            poke.setVisibility(View.VISIBLE);
            poke.setText(R.string.profile_pokeme);
            poke.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_lesstransparent));
        } else {
            poke.setVisibility(View.GONE);
        }

        notInterestedButton.setText(getString(R.string.pmdialog_notinterested_nick, profile.getNickname()));
        notInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Partner is checked again at click time, because the listener runs after
                // bindPartner returns; the three items are built from the partner's state at that
                // moment.
                if (partner != null) {
                    String[] items = new String[3];
                    items[0] = getString(R.string.privmsgthread_deletehistory);
                    // Item 1 reads unblock for a favorite and block otherwise; the item handler
                    // repeats the same isFavorite test, so the label and the action match.
                    if (partner.isFavorite()) {
                        items[1] = getString(R.string.cmd_unblock);
                    } else {
                        items[1] = getString(R.string.cmd_block);
                    }
                    items[2] = getString(R.string.usermenu_report);

                    new ListDialog.ListDialogBuilder().setCancelable(true).setItems(items).setTitle(R.string.pmdialog_notinterested).setItemListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the items array: 0 deletes the history after
                            // confirmation, 1 blocks or unblocks, and 2 reports the user.
                            if (which == 0) {
                                confirmDeleteHistory();
                            }
                            if (which == 1) {
                                if (partner.isFavorite()) {
                                    ActionCommands.unblockUser(partner);
                                } else {
                                    ChatDialogs.showBlockDialog(getFragmentManager(), partner);
                                }
                            }
                            if (which == 2) {
                                reportUser();
                            }
                        }
                    }).show(getFragmentManager(), "notinterested");
                    QuatschaApp.trackEvent("pmdialog", "notinterested", "", 0L);
                }
            }
        });
    }

    /**
     * After the user confirms, requests a FeedCache update for a one-element list holding
     * partnerId, then closes the host activity.
     */
    private void confirmDeleteHistory() {
        ConfirmDialogFragment.ConfirmDialogBuilder confirmBuilder = new ConfirmDialogFragment.ConfirmDialogBuilder().setTitleRes(R.string.privmsgthread_deletehistory).setMessageRes(R.string.pm_dialog_delete).setNegativeRes(R.string.cancel)
                .setPositiveRes(R.string.privmsgthread_deletehistory).setPositiveListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<Integer> userIds = new ArrayList<>(1);
                        userIds.add(partnerId);
                        FeedCache.getInstance().requestUpdate(userIds);
                        QuatschaApp.trackEvent("pmdialog", "delete", "", 0L);
                        // Finishing the activity leaves the thread screen as soon as deletion is
                        // confirmed.
                        getActivity().finish();

                    }
                });
        confirmBuilder.show(getFragmentManager(), "deltedialog");
    }

    /**
     * Overwrites the favorite flag of the passed object with partner's current isFavorite before
     * handing it to the input view. A null object, or a missing partner, is passed on unchanged.
     */
    private void applyPermissionData(PmPermissionData permissionData) {
        if (partner != null && permissionData != null) {
            permissionData.favorite = partner.isFavorite();
        }
        enterMessageView.setCheckPMPermissionData(permissionData);
    }


    /**
     * Puts the time from UiHelper.formatHourMinute and a space before the message text, then
     * embeds it in the dialog title after the nickname and the system room label. The sender id
     * goes to setPriority, and the timestamp is kept separately.
     */
    private void reportMessage(String text, long timestamp, String nickname, int userId) {
        String timePart = UiHelper.formatHourMinute(timestamp);
        String prefix = timePart + " ";
        text = prefix + text;
        ReportParams params = new ReportParams().setTitle(getResources().getString(R.string.cmd_report_popup)+" "+nickname+" "+getResources().getString(R.string.system_room)+" \"privateMessage\".  "+text).setTimestamp(timestamp).setPriority(userId).setCancelable(true).setMessage(getResources().getString(R.string.report_message));
        ChatDialogs.showReportDialog(params, getActivity());
        QuatschaApp.trackEvent("pmdialog", "report_message", "", 0L);
    }


    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // Dispatches on the request type; only ChatRoomRequest failures are shown to the user
        // here.
        if (event.getRequest() instanceof ChatRoomRequest) {
            if (event.isFailed()) {
                UiHelper.showResponseError(event);
            }
        } else if (event.getRequest() instanceof ProfileRequest) {

            partner = (Profile) event.getData();
            refreshOptionsMenu();
            // Cached profile responses still update partner and the menu, but do not rebind the
            // panels.
            if (!event.isFromCache()) {
                bindPartner(partner);
            }

            // A cache hit avoids a round trip; on a miss, the AccountInfoRequest response lands in
            // the branch below.
            PmPermissionData pmccheck = SessionManager.getInstance().getCachedEntry(partnerId);
            if (pmccheck != null) {
                applyPermissionData(pmccheck);
            } else {
                QuatschaApp.getConnectionManager().sendRequest(new AccountInfoRequest(partnerId, connectionHelper, connectionHelper.newTimedRequestId()));
            }
        } else if (event.getRequest() instanceof AccountInfoRequest) {
            // Failed AccountInfoRequest responses are dropped without changing the input view.
            if (!event.isFailed()) {
                PmPermissionData pmcData = (PmPermissionData) event.getData();
                // Caching the data lets later profile responses and AvatarUpdateEvent reuse it
                // without another request.
                SessionManager.getInstance().cacheEntry(partnerId, pmcData);
                applyPermissionData(pmcData);
            }
        }
    }


    /**
     * Collapses the details panel; it is also called from the summary click and from a fling on
     * the list.
     */
    @Override
    public void onPanelOpening() {
        detailsView.setVisibility(View.GONE);
        detailsExpanded = false;
    }

    @Override
    public void onPanelSettled() {
        // Scrolls to the newest message once the panel has settled; the null check covers calls
        // made before the view exists.
        if (messageList != null) {
            messageList.scrollToBottom();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the input's option area and consumes the key; any other key, or Back
        // with no options open, goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (enterMessageView.isOptionsVisible()) {
                enterMessageView.resetInput();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult Fragment ");

        // Only request codes 1231 to 1233 reach the input view; any exception from it is logged
        // and swallowed, and other codes are ignored.
        switch (requestCode) {

            case 1231:
            case 1232:
            case 1233:
                try {
                    enterMessageView.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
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
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pmdialog, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privatemessage, container, false);

        detailsView = view.findViewById(R.id.privatemessage_detailsticky);
        summaryView = view.findViewById(R.id.privatemessage_summarysticky);

        // Each click on the summary toggles the details panel, using detailsExpanded to decide the
        // direction.
        summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailsExpanded) {
                    onPanelOpening();
                } else {
                    showDetails();
                }


            }
        });

        writingView = (PrivateMessageWritingView) view.findViewById(R.id.privatemessage_writing);
        notInterestedButton = (Button) view.findViewById(R.id.privatemessage_notinterested);
        emptyView = view.findViewById(R.id.privatemessage_empty);

        messageList = (ChatMessageListView) view.findViewById(R.id.privatemessage_msglist);
        messageList.setLoadingView(R.layout.view_chatroom_loadingheader);

        messageList.setChatMessageListener(new ChatMessageListView.ChatMessageListener() {

            @Override
            public void loadOlderMessages() {
                // Older history arrives later as a MessageListEvent, handled in onEventMainThread.
                MessageSyncManager.getInstance().loadThreadHistory(partnerId);

            }
        });

        adapter = new MessageListAdapter(getActivity());
        messageList.setAdapter(adapter);
        //allows us to catch fling action on the message list
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling while the details are shown collapses them and consumes the gesture;
                // otherwise it returns false so the list scrolls as usual.
                if (detailsExpanded) {
                    onPanelOpening();
                    return true;
                }
                return false;
            }
        });
        messageList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A true result from the detector keeps that touch event from reaching the list's
                // own handling.
                return gestureDetector.onTouchEvent(event);
            }
        });


        // Any dialog still shown under these tags, such as one restored after recreation, is
        // dismissed before new listeners are attached.
        dismissDialog("userdiag");
        dismissDialog("notinterested");
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is looked up by row id, not by position. The menu appears only for
                // entries with a positive user id while partner is loaded; otherwise it returns
                // false and the long click is not consumed.
                final ChatEntry item = adapter.getItem((int) id);
                if (partner != null && item != null && item.getUserId() > 0) {
                    String[] items = new String[3];
                    items[0] = getString(R.string.report_message);
                    items[1] = getString(R.string.entermsg_contextmenu_profile);
                    items[2] = "@" + item.getUsername();

                    new ListDialog.ListDialogBuilder().setCancelable(true).setItems(items).setItemListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == 0) {
                                reportMessage(item.getText(), item.getTimestamp(), item.getUsername(), item.getUserId());
                            } else if (which == 1) {
                                UiHelper.openProfile(getActivity(), item.getUserId());
                            }

                            else if (which == 2) {
                                // The mention ends with a space, so typing can continue straight
                                // after the name.
                                enterMessageView.setText("@" + item.getUsername() + " ");
                            }

                        }
                    }).show(getFragmentManager(), "userdiag");
                    return true;
                } else {
                    return false;
                }
            }
        });
        // In server modes 3 and 4, the interests row starts orange; bindPartner later replaces
        // this with the profile's marker color.
        if (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4) {
            detailsView.findViewById(R.id.pm_detail_userinterests).setBackgroundColor(getResources().getColor(R.color.orange));
        }


        // The input view is looked up here, so onStart, which uses it without a null check, relies
        // on this view having been created.
        enterMessageView = (EnterMessageView) view.findViewById(R.id.privatemessage_entermessage);
        // Focus goes to the list, not the input; the input gets focus only in onStart when
        // "a.c.openkb" is set.
        messageList.requestFocus();
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (enterMessageView != null) {
            enterMessageView.release();
        }
    }

    /**
     * Applies the avatar update to the loaded partner, then reapplies the cached permission data
     * so its favorite flag follows the updated partner; a cache miss passes null through.
     */
    public void onEvent(AvatarUpdateEvent event) {
        if (partner != null) {
            event.applyTo(partner);
            applyPermissionData(SessionManager.getInstance().getCachedEntry(partnerId));
        }
    }


    public void onEventMainThread(MessageListEvent event) {
        if (partnerId == event.userId) {
            // A new message list always hides the typing indicator until a later
            // MessageStatusEvent shows it again.
            writingView.setVisibility(View.GONE);
            if (messageList != null) {
                messageList.setMessages(event.messages, event.loadingMore);

                // A saved scroll position above zero hides both the button and the empty view.
                // Otherwise, a non-empty list hides the empty view and shows the button only when
                // the first message's receiver is the current user, and an empty list shows the
                // empty view.
                if (messageList.savedPosition > 0) {
                    notInterestedButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else if (event.messages.size() > 0) {
                    if (event.messages.get(0).getReceiverId() == SessionManager.getInstance().getUserId()) {
                        notInterestedButton.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true and unknown ones go to the base class; the block, unblock and
        // report items are visible only while partner is set.
        if (item.getItemId() == R.id.menu_pmdialog_delete) {
            confirmDeleteHistory();
        } else if (item.getItemId() == R.id.menu_pmdialog_block) {
            ChatDialogs.showBlockDialog(getFragmentManager(), partner);
        } else if (item.getItemId() == R.id.menu_pmdialog_unblock) {
            ActionCommands.unblockUser(partner);
        } else if (item.getItemId() == R.id.menu_pmdialog_report) {
            reportUser();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // The banner is removed before the base pause runs and shown again in onResume.
        UiHelper.removeBanner(getActivity());
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu == null) return;


        // With a partner loaded, report is visible along with exactly one of block or unblock,
        // chosen by isFavorite. Without one, all three are hidden, with null checks in case an
        // item is missing from the menu.
        if (partner != null) {
            menu.findItem(R.id.menu_pmdialog_report).setVisible(true);

            if (partner.isFavorite()) {
                menu.findItem(R.id.menu_pmdialog_block).setVisible(false);
                menu.findItem(R.id.menu_pmdialog_unblock).setVisible(true);
            } else {
                menu.findItem(R.id.menu_pmdialog_block).setVisible(true);
                menu.findItem(R.id.menu_pmdialog_unblock).setVisible(false);
            }
        } else {
            if (menu.findItem(R.id.menu_pmdialog_block) != null)
                menu.findItem(R.id.menu_pmdialog_block).setVisible(false);

            if (menu.findItem(R.id.menu_pmdialog_unblock) != null)
                menu.findItem(R.id.menu_pmdialog_unblock).setVisible(false);

            if (menu.findItem(R.id.menu_pmdialog_report) != null) {
                menu.findItem(R.id.menu_pmdialog_report).setVisible(false);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        UiHelper.showBanner(getActivity(), "pmdialog");
    }


    @Override
    public void onStart() {
        super.onStart();
        if (enterMessageView != null) {
            // The input view and the fragment register before the refresh and profile request
            // below, so the events those calls trigger are received.
            enterMessageView.registerEventBus();
        }
        EventBus.getDefault().register(this);
        // Read on every start, so each start sees the partner id currently in the arguments.
        partnerId = getArguments().getInt("a.c.pm_partner_user_id", -1);
        enterMessageView.bind(PrivateMessageFragment.this, connectionHelper, 1, partnerId);
        if (getArguments().getBoolean("a.c.openkb", false)) {
            // Text is prefilled only when "a.c.openkb" is true and "a.c.msg" is non-empty; both
            // keys are removed afterwards, so a later start neither refills nor refocuses the
            // input.
            if (!TextUtils.isEmpty(getArguments().getString("a.c.msg"))) {
                enterMessageView.setText(getArguments().getString("a.c.msg"));
                getArguments().remove("a.c.msg");
            }
            enterMessageView.focusInput();
            getArguments().remove("a.c.openkb");
        }
        // Refreshes the thread, which leads to a MessageListEvent, then requests the profile,
        // whose response drives onResponse.
        MessageSyncManager.getInstance().refreshThread(partnerId);
        ActionCommands.requestProfile(partnerId, false, false, connectionHelper, connectionHelper.newTimedRequestId());


    }


    @Override
    public void onStop() {
        super.onStop();
        if (enterMessageView != null) {
            // Unregistering mirrors onStart, so no bus events reach this fragment while it is
            // stopped.
            enterMessageView.unregisterEventBus();
        }
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(MessageReadEvent event) {
        if (partnerId == event.userId) {
            // Redraws the rows so their read state matches the event for this partner.
            messageList.refreshAdapter();
        }
    }

    public void onEventMainThread(MessageStatusEvent event) {
        if (partnerId == event.userId) {
            // A visible status slides the indicator in only if it is not already shown, scrolling
            // to the bottom when the animation ends; a hidden status removes it without animation.
            if (event.visible) {
                if (writingView.getVisibility() != View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_up_bottom);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageList.scrollToBottom();
                        }
                    });
                    writingView.startAnimation(anim);
                    writingView.setVisibility(View.VISIBLE);
                }
            } else {
                writingView.setVisibility(View.GONE);
            }
        }
    }

}
