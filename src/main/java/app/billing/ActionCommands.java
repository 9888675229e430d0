/*
 * Turns user actions in a chat client into server requests: moderation commands, friend and block
 * lists, pokes, activity events, group and room options, and profile lookups. It also holds
 * helpers for the push registration id, the news alarm and a full session reset. Most actions
 * build a ResultCallback and send either a slash command string through ServerActions.sendCommand
 * or a typed request object through the connection manager, then record a tracking event right
 * after sending. The callback runs when the response arrives: on failure it shows the server error
 * with a fallback text. On success it updates shared in-memory state such as the session user,
 * FeedCache pinned entries or a Profile, posts EventBus events so views refresh, and shows an
 * in-app notification. The registration id helpers share two preference keys, one for the id and
 * one for the app version code it was stored under.
 */
package app.billing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.PullNewsAlarmReceiver;
import at.meldalin.quatscha.net.gcm.RegistrationIntentService;
import at.meldalin.quatscha.views.InAppNotificationView;

import de.greenrobot.event.EventBus;

import app.dialogs.ConfirmDialogFragment;

import app.events.AvatarUpdateEvent;
import app.events.ConnectionStateEvent;

import app.model.ConnectionUser;

import network.ResponseEvent;
import network.ResultCallback;

import app.request.IdArrayRequest;
import app.request.IdRequest;
import app.request.IntArrayWithIdRequest;
import app.request.IntPairRequest;
import app.request.ItemListRequest;
import app.request.ItemStringRequest;
import app.request.EmptyRequest;
import app.request.KeyValueRequest;
import app.request.ManageActivityEventRequest;
import app.request.NameIdRequest;
import app.request.PresenceRequest;
import app.request.ProfileRequest;
import app.request.SessionCheckRequest;
import app.request.SingleIdRequest;
import app.request.StatusUpdateRequest;
import app.request.UserSearchRequest;
import app.request.SaveSearchProfileRequest;
import app.request.ValueOnlyRequest;
import app.request.ValueRequest;
import app.request.VideoLinkRequest;

import stream.DataStream;

import app.util.ChatDialogs;
import app.util.UiHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds no state of its own; every member is static and works on app-wide singletons reached
 * through QuatschaApp, SessionManager, the caches and AppConfig.
 */
public class ActionCommands {
    /**
     * No command is sent from here, and no tracking event is recorded. The callback and nickname
     * are handed to ChatDialogs.showGagDialog, so the callback only reports on whatever that
     * dialog sends.
     */
    public static void gagUser(final Profile profile, Context context) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                // Failure shows the server's error with the generic command error text as
                // fallback; success formats the nickname into the result string.
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_gag_res), profile.getNickname()));
                }

            }
        };
        ChatDialogs.showGagDialog(profile.getNickname(), context, callback);
    }

    /**
     * Reads a count first, then, only when the count is positive, one customer id shared by every
     * entry, then that many Member records. For a count of 3 this reads two ints and three
     * members, each given the shared customer id. A count of 0 or less reads nothing more and
     * leaves the saved server users untouched.
     */
    public static void readUserList(DataStream dataStream) throws IOException {
        int size = dataStream.readInt();
        if (size > 0) {
            int customerId = dataStream.readInt();
            ArrayList<Member> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Each Member is built from the same stream in turn. The constant and the loop
                // index go to the constructor as they stand.
                Member user = new Member(15136, dataStream, i);
                user.customerId = customerId;
                list.add(user);
            }
            // The list is saved only after all members are read, so an IOException partway through
            // propagates before anything is stored.
            QuatschaApp.getChatConnection().saveServerUsers(list);
        }
    }

    /**
     * Works like gagUser: the callback goes to ChatDialogs.showQuietDialog with the nickname, and
     * this method sends nothing itself.
     */
    public static void quietUser(final Profile profile, final Context context) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_quiet_res), profile.getNickname()));
                }

            }
        };
        ChatDialogs.showQuietDialog(profile.getNickname(), context, callback);
    }

    /**
     * Ungagging reuses the gag command with a trailing 0, for example "/gag nick 0". It is sent
     * straight away with request id -1 rather than through a dialog.
     */
    public static void ungagUser(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_ungag_res), profile.getNickname()));
                }

            }
        };
        ServerActions.sendCommand("/gag " + profile.getNickname() + " 0", -1, callback, 0);
        QuatschaApp.trackEvent("profile", "ungag", "", 0);
    }

    /**
     * The colour class is sent as "/col <class>". rankId is written to the session user only after
     * the server accepts. If no session user exists at that point, the change is neither stored
     * nor announced.
     */
    public static void changeColor(String colorClass, final int rankId) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent);
                } else {
                    if (SessionManager.getInstance().getUser() != null) {
                        SessionManager.getInstance().getUser().rank = rankId;
                        InAppNotificationView.InAppNotification.showSuccess(R.string.editprofile_changecolorsuccess);
                    }
                }
            }
        };
        ServerActions.sendCommand("/col " + colorClass, -1, callback, 0);
        QuatschaApp.trackEvent("profile", "changecolor", "", 0);
    }

    /**
     * Stores the id together with the current version code. getStoredRegistrationId treats an id
     * as valid only while that version still matches, so an app update forces a fresh
     * registration. apply() writes in the background.
     */
    public static void saveRegistrationId(String registrationId) {
        SharedPreferences prefs = AppConfig.getPrefs();
        int appVersion = AppConfig.versionCode;
        Logger.logInfo("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_regid", registrationId);
        editor.putInt("gcm_v", appVersion);
        editor.apply();
    }

    /**
     * Only the topic text goes into the command; roomId is used solely to find the local
     * ChatListManager entry. That entry gets the new topic once the server accepts.
     */
    public static void setRoomTopic(final int roomId, final String desc) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    ChatListManager.getInstance().getById(roomId).topic = desc;
                    InAppNotificationView.InAppNotification.showSuccess(R.string.roomoption_desc_success);
                }

            }
        };
        ServerActions.sendCommand("/settopic " + desc, -1, callback, 0);
        QuatschaApp.trackEvent("roomoptions", "setroomdesc", "", 0);
    }

    /**
     * Returns "" when no id is stored or when it was stored under another version. For example, an
     * id saved under version 41 while versionCode is now 42 yields "", and registerGcmIfNeeded
     * then starts a new registration. The Integer.MIN_VALUE default makes a missing version key
     * fail the comparison.
     */
    private static String getStoredRegistrationId(Context context) {
        String registrationId;
        SharedPreferences prefs = AppConfig.getPrefs();
        registrationId = prefs.getString("gcm_regid", "");
        if (registrationId.isEmpty()) {
            Logger.logInfo("Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt("gcm_v", Integer.MIN_VALUE);
        if (registeredVersion == AppConfig.versionCode) {
            return registrationId;
        }
        Logger.logInfo("App version changed.");
        return "";
    }

    /**
     * A null tag is replaced by a fresh Object, so the request always carries a non-null tag. Size
     * and default-image flag pass through unchanged, and the result is whatever sendRequest
     * reports.
     */
    public static boolean sendEntityRequest(MediaItem imageItem, ResultCallback callback, Object o, int w, int h, boolean default_image) {
        if (o == null) {
            o = new Object();
        }
        VideoLinkRequest bgRequest = new VideoLinkRequest(imageItem, w, h,default_image, callback, o);
        return QuatschaApp.getConnectionManager().sendRequest(bgRequest);
    }

    /**
     * On success every pinned ChatUser for groupId gets oid as its id and param as its name. Local
     * state changes only after the server confirms.
     */
    public static void changeGroupParameter(int groupId, final int oid, final String param) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    for (ChatUser cu : FeedCache.getInstance().getPinnedFor(groupId)) {
                        cu.id = oid;
                        cu.name = param;
                    }
                    InAppNotificationView.InAppNotification.showSuccess(R.string.groupoption_changedparameter);
                }

            }
        };
        // The tracking event is recorded when the request is handed over, whatever the later
        // result.
        QuatschaApp.getConnectionManager().sendRequest(new KeyValueRequest(groupId,oid, param, callback, null));
        QuatschaApp.trackEvent("groupoptions", "changegroupparameter", "", 0);
    }

    /**
     * On success with deleteCache, the group's cached messages are dropped and the feed is
     * refetched from 0. Every success then posts ConnectionStateEvent(true). The same deleteCache
     * flag also travels inside the request.
     */
    public static void deleteActivityEvent(int eventId, final int groupId, final boolean deleteCache) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    if (deleteCache) {
                        MessageSyncManager.getInstance().removeGroupCache(groupId);
                        FeedCache.getInstance().requestFetch(0);
                    }
                    InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_deleted);
                    EventBus.getDefault().post(new ConnectionStateEvent(true));
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new StatusUpdateRequest(eventId, deleteCache, callback, null));
        QuatschaApp.trackEvent("activityevent", "delete", "", 0);
    }
    /**
     * Thin wrapper: the caller's callback and tag go straight into the request, and the return
     * value is whether sendRequest took it.
     */
    public static boolean searchUsers(UserSearch userSearch, ResultCallback callback, Object custom_tag) {
        SaveSearchProfileRequest bgRequest = new SaveSearchProfileRequest(userSearch, callback, custom_tag);
        return QuatschaApp.getConnectionManager().sendRequest(bgRequest);
    }
    public static void deleteRoom(int roomId) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccess(R.string.roomoption_deleteroom);
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new ValueOnlyRequest(roomId, callback, null));
        QuatschaApp.trackEvent("roomoptions", "deleteroom", "", 0);
    }
    /**
     * Passes the search model, paging start, sorting flag and mode through unchanged; the caller's
     * callback handles all results.
     */
    public static boolean sendUserSearchRequest(int countryId, UserSearch model, int start, boolean sorting, int mode, ResultCallback callback, Object custom_tag) {
        UserSearchRequest bgRequest = new UserSearchRequest(countryId, model, start, sorting, mode, callback, custom_tag);
        return QuatschaApp.getConnectionManager().sendRequest(bgRequest);
    }

    /**
     * Sends without tracking and leaves all result handling to the caller's callback.
     */
    public static void requestActivityEvent(int eventId, ResultCallback callback) {
        QuatschaApp.getConnectionManager().sendRequest(new IdRequest(eventId, callback, null));
    }

    /**
     * The tag o is passed as given, with no null replacement, unlike sendEntityRequest and
     * sendRequest.
     */
    public static boolean sendPlainRequest(ResultCallback callback, Object o, int mUserId, int otherType) {
        ItemListRequest bgRequest = new ItemListRequest(mUserId, otherType, callback, o);
        return QuatschaApp.getConnectionManager().sendRequest(bgRequest);
    }
    /**
     * The live item is hidden with "/hidelive <id>", and a failure uses a hide-specific error text
     * instead of the generic one.
     */
    public static void hideLive(int liveId) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.manageimage_hideliveerror));
                } else {
                    InAppNotificationView.InAppNotification.showSuccess(R.string.manageimage_hidelivesuccess);
                }
            }
        };
        ServerActions.sendCommand("/hidelive " + liveId, -1, callback, 0);
        QuatschaApp.trackEvent("ugcdetail", "hide", "", 0);
    }

    /**
     * The caller's callback handles the outcome; the tracking event is recorded immediately on
     * sending.
     */
    public static void cancelActivityEvent(int eventId, ResultCallback callback) {
        QuatschaApp.getConnectionManager().sendRequest(new SessionCheckRequest(eventId, callback, null));
        QuatschaApp.trackEvent("activityevent", "cancel", "", 0);
    }

    /**
     * The request carries the event id and user id taken from the ConnectionUser plus the action
     * and message. Local state changes only on success and only for actions 1 to 3.
     */
    public static void manageActivityEvent(final ConnectionUser item, final int action, String message) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    // Action 1 sets item.state to 3, action 2 sets 4, and action 3 resets it to 0
                    // and also shows a notification and posts ConnectionStateEvent(true). Any
                    // other action leaves the item unchanged.
                    if (action == 1) {
                        item.state = 3;
                        EventBus.getDefault().post(new AvatarUpdateEvent(296, item));
                    } else if (action == 2) {
                        item.state = 4;
                        EventBus.getDefault().post(new AvatarUpdateEvent(296, item));
                    } else if (action == 3) {
                        InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_cancelinvitation);
                        item.state = 0;
                        EventBus.getDefault().post(new AvatarUpdateEvent(296, item));
                        EventBus.getDefault().post(new ConnectionStateEvent(true));
                    }
                }
            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new ManageActivityEventRequest(item.activityEventId, item.getUserId(), action, message, callback, null));
        // The action number is appended to the tracking label, for example "manage2".
        QuatschaApp.trackEvent("activityevent", "manage" + action, "", 0);
    }

    /**
     * Only the first optional reason is used, appended after a space, for example "/blon nick
     * spam". Extra reasons are ignored.
     */
    public static void blockUser(Profile profile, String... opt_reason) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, String.format(QuatschaApp.getAppContext().getString(R.string.cmd_block_not_ok_res), profile.getNickname()));
                } else {
                    // Success marks the profile with setFavorite(true) and writes it back through
                    // insertOrUpdateUser with 8. unblockUser undoes this with setFavorite(false)
                    // and 9.
                    profile.setFavorite(true);
                    int serverKind = SessionManager.getInstance().getServerKind();
                    QuatschaApp.getChatConnection().insertOrUpdateUser(serverKind, profile, 8);
                    EventBus.getDefault().post(new AvatarUpdateEvent(22, profile));
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_block_res), profile.getNickname()));
                }

            }
        };
        ServerActions.sendCommand("/blon " + profile.getNickname() + (opt_reason.length > 0 ? (" " + opt_reason[0]) : ""), -1, callback, 0);
        QuatschaApp.trackEvent("profile", "blockUser", "", 0);
    }

    /**
     * All user ids go in one IdArrayRequest for the event.
     */
    public static void inviteUsers(final int eventId, final int[] userIds) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    // The singular message is used only when exactly one id was sent; any other
                    // length, including an empty array, gets the plural text.
                    if (userIds.length == 1) {
                        InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_invitationsend_s);
                    } else {
                        InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_invitationsend);
                    }
                }
            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new IdArrayRequest(eventId, userIds, callback, null));
        QuatschaApp.trackEvent("activityevent", "invite", "", 0);
    }

    public static void showInterest(int eventId, ResultCallback callback) {
        QuatschaApp.getConnectionManager().sendRequest(new ValueRequest(eventId, callback, null));
        QuatschaApp.trackEvent("activityevent", "showinterest", "", 0);
    }

    /**
     * Returns without sending anything when the check on feature 13 fails.
     */
    public static void ignorePoke(final Profile profile, AppCompatActivity activity) {
        if (!UiHelper.checkFreemiumFeature(13, activity, activity.getSupportFragmentManager())) {
            return;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    profile.setRecommended(false);
                    EventBus.getDefault().post(new AvatarUpdateEvent(100, profile));
                }
            }
        };
        // The same IntPairRequest type serves several poke actions through its second value: 3
        // here, 1 in pokeUser, 2 in unsetPoke.
        QuatschaApp.getConnectionManager().sendRequest(new IntPairRequest(profile.getUserId(), 3, callback, null));
        QuatschaApp.trackEvent("poke", "ignorePoke", "", 0);
    }

    /**
     * Success sets or clears bit 2 in the attributes of every pinned entry for the group, after
     * the server confirms. For example, attributes 5 become 7 when turning on, and 7 becomes 5
     * when turning off.
     */
    public static void setGroupNotification(final int groupId, final boolean b) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    if (b) {
                        for (ChatUser cu : FeedCache.getInstance().getPinnedFor(groupId)) {
                            cu.attributes |= 2;
                        }
                        InAppNotificationView.InAppNotification.showSuccess(R.string.groupoption_notification_on);
                    } else {
                        for (ChatUser cu : FeedCache.getInstance().getPinnedFor(groupId)) {
                            cu.attributes &= ~2;
                        }
                        InAppNotificationView.InAppNotification.showSuccess(R.string.groupoption_notification_off);
                    }
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new PresenceRequest(groupId, b, callback, null));
        // The boolean is appended to the label, giving "setgroupnotificationtrue" or
        // "setgroupnotificationfalse".
        QuatschaApp.trackEvent("groupoptions", "setgroupnotification" + b, "", 0);
    }

    /**
     * Sent as "/froff <nick>". On success the profile is stored with setVerified(false) and the
     * value 9, and then the feed cache is reinitialised and refetched from 0.
     */
    public static void removeFriend(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, String.format(QuatschaApp.getAppContext().getString(R.string.cmd_friend_del_not_ok_res), profile.getNickname()));
                } else {
                    profile.setVerified(false);
                    int serverKind = SessionManager.getInstance().getServerKind();
                    QuatschaApp.getChatConnection().insertOrUpdateUser(serverKind, profile, 9);
                    EventBus.getDefault().post(new AvatarUpdateEvent(2, profile));

                    FeedCache.getInstance().init();
                    FeedCache.getInstance().requestFetch(0);
                }

            }
        };
        ServerActions.sendCommand("/froff " + profile.getNickname(), -1, callback, 0);
        QuatschaApp.trackEvent("profile", "removeFriend", "", 0);
    }

    /**
     * Does nothing without a session user. The photo check comes before any freemium check, so a
     * user without a profile photo sees the photo dialog instead of any upgrade prompt.
     */
    public static void pokeUser(final Profile profile, final AppCompatActivity activity, boolean allow_ui) {
        if (SessionManager.getInstance().getUser() == null) {
            return;
        }
        // The photo prompt appears only when allow_ui is true. Without UI, a user with no photo
        // goes on to the feature checks.
        if (SessionManager.getInstance().getUser().getPhotoId() <= 0 && allow_ui) {
            (new ConfirmDialogFragment.ConfirmDialogBuilder())
                    .setTitleRes(R.string.users_tab_poked)
                    .setMessageRes(R.string.poke_noprofilepic)
                    .setNegativeRes(R.string.cancel)
                    .setPositiveRes(R.string.poke_setprofilepic)
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiHelper.openEditProfile(activity);
                            QuatschaApp.trackEvent("poke", "setProfilePic", "", 0);
                        }
                    }).show(activity.getSupportFragmentManager(), "pokepic");

            QuatschaApp.trackEvent("poke", "noProfilePic", "", 0);
            return;
        }
        // Feature 12 is checked first, with allow_ui passed in, and only its result is kept.
        // Feature 13 must then pass or nothing is sent. The request goes out when feature 12
        // passed or when allow_ui is false, so with allow_ui false the feature 12 result has no
        // effect.
        boolean popup_ok = UiHelper.checkFreemiumFeature(12, activity, activity.getSupportFragmentManager(), allow_ui);
        if (!UiHelper.checkFreemiumFeature(13, activity, activity.getSupportFragmentManager())) {
            return;
        }
        if (popup_ok || !allow_ui) {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(ResponseEvent responseEvent) {
                    if (responseEvent.isFailed()) {
                        UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                    } else {
                        profile.setPinned(true);
                        EventBus.getDefault().post(new AvatarUpdateEvent(50, profile));
                        InAppNotificationView.InAppNotification.showSuccessText(QuatschaApp.getAppContext().getString(R.string.profile_setpoke, profile.getNickname()));
                    }

                }
            };
            QuatschaApp.getConnectionManager().sendRequest(new IntPairRequest(profile.getUserId(), 1, callback, null));
            QuatschaApp.trackEvent("poke", "setPoke", "", 0);
        }
    }

    /**
     * The parameter named otherType is the request tag; null is replaced by a fresh Object as in
     * sendEntityRequest.
     */
    public static boolean sendRequest(ResultCallback callback, Object otherType) {
        if (otherType == null) {
            otherType = new Object();
        }
        EmptyRequest bgRequest = new EmptyRequest(callback, otherType);
        return QuatschaApp.getConnectionManager().sendRequest(bgRequest);
    }
    /**
     * Writes an empty id and version 0, so the next getStoredRegistrationId returns "" at its
     * first check and registerGcmIfNeeded registers again.
     */
    public static void clearRegistrationId() {
        SharedPreferences prefs = AppConfig.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_regid", "");
        editor.putInt("gcm_v", 0);
        editor.apply();
    }

    /**
     * Tears down the whole logged-in state so the next connection starts from scratch: session,
     * network I/O, every manager and cache, the chat connection's stored users, and finally the
     * connection counters and flag.
     */
    public static void resetConnection() {
        Logger.logInfo("RESET CONNECTION!!!!");
        // twenty minutes and one second from now
        AppConfig.backgroundTimeoutAt = System.currentTimeMillis() + 1200000L + 1000L;
        SessionManager.destroy();
        // resetNetIO is wrapped so a failure there is only logged and all later resets still run.
        try {
            QuatschaApp.getConnectionManager().resetNetIO();
        } catch (Exception e) {
            Logger.logError("", e);
        }
        BillingManager.resetInstance();
        NewsManager.reset();
        EntityCache.resetInstance();
        FriendListCache.clearInstance();
        ChatCategoryProvider.resetInstance();
        ProfileListCache.clearCache();
        BillingInfoStore.clear();
        ServerCache.resetInstance();
        MessageSyncManager.reset();
        FeedCache.release();
        ChatListManager.reset();
        SettingsManager.resetInstance();
        NotificationQueue.reset();
        UserSearch.clearInstances();
        QuatschaApp.getChatConnection().clearAll();

        // The counters and flag are cleared after every cache, so nothing reset above can see
        // stale values left behind.
        AppConfig.connectionCounter = 0;
        AppConfig.connectionSubCounter = 0;
        AppConfig.connectionFlag = false;
    }

    /**
     * Returns the raw stored id with no version check, unlike getStoredRegistrationId; it may be
     * an id saved under an older app version.
     */
    public static String getRegistrationId() {
        SharedPreferences prefs = AppConfig.getPrefs();
        return prefs.getString("gcm_regid", "");
    }

    /**
     * The first broadcast comes half a day after now on the elapsed-realtime clock, and then about
     * every half day, waking the device. Because the Intent and request code 0 are the same each
     * time, calling this again yields the same PendingIntent and replaces the earlier alarm
     * instead of adding another. Any failure is only logged.
     */
    public static void scheduleNewsAlarm(Context context) {
        try {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, PullNewsAlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
        } catch (Exception e) {
            Logger.logError("", e);
        }
    }

    /**
     * Looks the user up under the connected server's session id. Returns null when there is no
     * connected server or when the lookup throws.
     */
    public static Profile findCachedUser(int uid) {
        try {
            if (SessionManager.getInstance().getConnectedServer() != null) {
                return QuatschaApp.getChatConnection().getUserById(SessionManager.getInstance().getConnectedServer().getSessionId(),uid);
            }
        } catch (Exception e) {
            Logger.logError("getUserFromCache",e);
        }
        return null;
    }

    /**
     * Registration starts only when getStoredRegistrationId yields "", that is, nothing stored,
     * cleared, or stored under another app version. Any exception is logged and the method returns
     * normally.
     */
    public static void registerGcmIfNeeded(final Context context) {
        try {
            String regId = getStoredRegistrationId(context);
            if (TextUtils.isEmpty(regId)) {
                startGcmRegistration(context);
            } else {
                Logger.logInfo("Got registrationid already: " + regId);
            }
        } catch (Exception e ) {
            Logger.logError("getgcm",e);
        }
    }

    /**
     * The registration itself runs in RegistrationIntentService. A failure to start it is logged
     * and sent as a tracking event instead of thrown.
     */
    private static void startGcmRegistration(Context context) {
        try {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        } catch (Exception e) {
            Logger.logError("registerInBackground", e);
            QuatschaApp.trackEvent("checkPlayServices", "registererror", "", 0);
        }
    }

    /**
     * The event id and free-text reason travel together in one ItemStringRequest; success only
     * shows a notification.
     */
    public static void reportActivityEvent(int eventId, String reason) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_reported);
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new ItemStringRequest(eventId, reason, callback, null));
        QuatschaApp.trackEvent("activityevent", "report", "", 0);
    }

    /**
     * Nothing happens when the check on feature 9 fails; the command is sent only when it passes.
     */
    public static void addFriend(final Profile profile, final FragmentActivity activity) {
        if (!UiHelper.checkFreemiumFeature(9, activity, activity.getSupportFragmentManager())) {
        } else {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(ResponseEvent responseEvent) {
                    if (responseEvent.isFailed()) {
                        UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_friend_add_not_ok_res, profile.getNickname()));
                    } else {
                        // Success mirrors removeFriend: setVerified(true), stored with 8,
                        // AvatarUpdateEvent 2, then the feed cache is reinitialised and refetched.
                        profile.setVerified(true);
                        int serverKind = SessionManager.getInstance().getServerKind();
                        QuatschaApp.getChatConnection().insertOrUpdateUser(serverKind, profile, 8);
                        EventBus.getDefault().post(new AvatarUpdateEvent(2, profile));

                        FeedCache.getInstance().init();
                        FeedCache.getInstance().requestFetch(0);
                    }
                }
            };
            ServerActions.sendCommand("/fron " + profile.getNickname(), -1, callback, 0);
            QuatschaApp.trackEvent("profile", "addFriend", "", 0);
        }
    }

    /**
     * Sent as "/k <nick>"; success only shows the formatted result text and changes no local
     * state.
     */
    public static void kickUser(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_kick_res), profile.getNickname()));
                }
            }
        };
        ServerActions.sendCommand("/k " + profile.getNickname(), -1, callback, 0);
        QuatschaApp.trackEvent("profile", "kick", "", 0);
    }

    /**
     * With preferCache false, the request is always sent and a cached copy, if any, is also
     * delivered at once. With preferCache true, a cached copy is delivered and the server is asked
     * only on a cache miss. The return value is true only when a request was actually accepted, so
     * a cache hit with preferCache true returns false.
     */
    public static boolean requestProfile(int userId, boolean preferCache, boolean withDetails, ResultCallback callback, Object tag) {
        ProfileRequest request = new ProfileRequest(userId, withDetails, callback, tag);
        // with preferCache the server is only asked when the user is not cached
        boolean sent = !preferCache ? QuatschaApp.getConnectionManager().sendRequest(request) : false;
        Profile cached = findCachedUser(userId);
        if (cached != null) {
            // The cached profile reaches the callback synchronously, before this method returns.
            // The fourth argument is !preferCache, so the event differs between the two modes.
            // With preferCache false the sent request still carries the same callback.
            callback.onResult(new ResponseEvent(request, cached, true, !preferCache, 100, tag));
        } else if (preferCache) {
            sent = QuatschaApp.getConnectionManager().sendRequest(request);
        }
        return sent;
    }

    /**
     * The photo id is applied to the session user through setPhotoIdAndNotify only after the
     * server accepts and only if a session user exists. No tracking event is recorded.
     */
    public static void setProfilePic(final int photoId) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    if (SessionManager.getInstance().getUser() != null) {
                        SessionManager.getInstance().getUser().setPhotoIdAndNotify(photoId);
                        InAppNotificationView.InAppNotification.showSuccess(R.string.profilepic_success);
                    }
                }
            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new SingleIdRequest(photoId, callback, null));
    }

        /**
         * Reverses pokeUser: IntPairRequest with 2 and, on success, setPinned(false) with the same
         * AvatarUpdateEvent 50 that pokeUser posts.
         */
        public static void unsetPoke(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    profile.setPinned(false);
                    EventBus.getDefault().post(new AvatarUpdateEvent(50, profile));
                    InAppNotificationView.InAppNotification.showSuccessText(QuatschaApp.getAppContext().getString(R.string.profile_unsetpoke, profile.getNickname()));
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new IntPairRequest(profile.getUserId(), 2, callback, null));
        QuatschaApp.trackEvent("poke", "unsetPoke", "", 0);
    }

    /**
     * Sent as "/unquiet <nick>"; unlike quietUser it goes out directly, with no dialog.
     */
    public static void unquietUser(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unquiet_res), profile.getNickname()));
                }

            }
        };
        ServerActions.sendCommand("/unquiet " + profile.getNickname(), -1, callback, 0);
        QuatschaApp.trackEvent("profile", "unquiet", "", 0);
    }

    /**
     * All target ids go in one IntArrayWithIdRequest together with the group id; success changes
     * no local state.
     */
    public static void throwUser(int groupId, int[] oids) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                } else {
                    InAppNotificationView.InAppNotification.showSuccess(R.string.groupoption_throwuser_success);
                }

            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new IntArrayWithIdRequest(groupId, oids, callback, null));
        QuatschaApp.trackEvent("groupoptions", "throwuser", "", 0);
    }

    /**
     * Sent as "/bloff <nick>"; on success it reverses blockUser's local changes.
     */
    public static void unblockUser(final Profile profile) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unblock_not_ok_res), profile.getNickname()));
                } else {
                    profile.setFavorite(false);
                    int serverKind = SessionManager.getInstance().getServerKind();
                    QuatschaApp.getChatConnection().insertOrUpdateUser(serverKind, profile, 9);
                    EventBus.getDefault().post(new AvatarUpdateEvent(22, profile));
                    InAppNotificationView.InAppNotification.showSuccessText(String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unblock_res), profile.getNickname()));
                }

            }
        };
        ServerActions.sendCommand("/bloff " + profile.getNickname(), -1, callback, 0);
        QuatschaApp.trackEvent("profile", "removeBlock", "", 0);
    }

    /**
     * Sends an arbitrary command text with the caller's request id. Only failures are shown, and
     * success is silent.
     */
    public static void sendCommand(int requestId, String cmd) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                }
            }
        };
        ServerActions.sendCommand(cmd, requestId, callback, null);
    }
    /**
     * Same silent-on-success handling as sendCommand, but the text goes as a NameIdRequest through
     * the connection manager instead of ServerActions.
     */
    public static void sendRoomCommand(int requestId, String cmd) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ResponseEvent responseEvent) {
                if (responseEvent.isFailed()) {
                    UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                }
            }
        };
        QuatschaApp.getConnectionManager().sendRequest(new NameIdRequest(cmd, requestId, callback, null));
    }

}
