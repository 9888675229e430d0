/*
 * Keeps the login session as a lazily built singleton: the signed-in profile, the server entry it
 * belongs to and whether an init was sent, with those mirrored in a private SharedPreferences file
 * so that a new instance restores them. sessionStartMillis marks a session being rebuilt:
 * recreateSession sends an init (state 1), handleAuthResponse either logs the stored user in again
 * (state 2) or broadcasts a relogin intent, and the login response clears the mark and starts the
 * follow-up loads. onResult routes responses by request class to three optional listeners, and all
 * others by their Integer state. It also starts a pending upload after login, caches short-lived
 * permission data, and offers two static helpers that make plain HTTP calls on their own threads.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileBundle;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.net.UploadService;

import app.model.Category;
import app.model.PmPermissionData;
import app.model.UserInfo;

import app.events.SessionEvent;
import app.events.UserProfileAttributeFinishEvent;

import app.request.ConnectRequest;
import app.request.ConsentItem;
import app.request.InitRequest;
import app.request.SessionLoginRequest;
import app.request.LeaveRoomRequest;
import app.request.SimpleRequest;
import app.request.StatusRequest2;
import app.request.UploadRequest;
import app.request.UserProfileGroupsRequest;

import network.ResponseEvent;
import network.ResultCallback;

import app.model.BillingHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Session Handler
 * 
 */
public class SessionManager implements ResultCallback {
    /**
     * getInstance builds it lazily and destroy nulls it.
     */
    private static SessionManager instance = null;
    public BillingHelper connectionState;
    private Profile user;
    private MessageListener messageListener;
    private NewsListener newsListener;
    private AuthListener authListener;

    /**
     * Comes from ServerActions.findServerById; it is restored from the Session_Server preference
     * when the instance is built, and getConnectedServer reloads it from there whenever it is
     * null.
     */
    private UserInfo connectedServer;
    private ContentObject pendingUpload;
    /**
     * Nonzero while a session is being rebuilt, holding the wall-clock time the rebuild started;
     * zero once a login or an auth response with profiles settles it.
     */
    private long sessionStartMillis = 0;
    public int maxRequests = 16;
    /**
     * Mirrors the Session_Init_Sent preference and decides whether recreateSession sends an init
     * or only clears state.
     */
    private boolean initSent = false;
    /**
     * Holds at most 20 entries keyed by user id; getCachedEntry also ages them out after five
     * minutes.
     */
    private LruCache<Integer, PmPermissionData> responseCache = new LruCache<Integer, PmPermissionData>(20);

    private SessionManager() {
        restoreSession();
    }

    /**
     * Only the in-memory state and the ppu value are cleared; the Session_ preferences stay, so
     * the next getInstance restores user and server from them while Session_Init_Sent is still
     * true.
     */
    public static void destroy() {
        if (instance != null) {
            instance.clearSession();
        }
        instance = null;
    }

    private void clearSession() {
        Logger.logDebug("Reset Session");
        sessionStartMillis = 0;
        connectedServer = null;
        initSent = false;
        user = null;
        connectionState = null;
        pendingUpload = null;
        // Emptying ppu keeps uploadPendingContent from sending it after the next login.
        AppConfig.setStringPref("ppu", "");
    }

    private void restoreSession() {
        Logger.logInfo("restoreConnectedServer");
        SharedPreferences prefs = getPreferences();
        try {
            int sessionServerId = prefs.getInt("Session_Server", -1);
            Logger.logInfo("Preferences ServerID: " + sessionServerId);
            connectedServer = ServerActions.findServerById(sessionServerId);
            initSent = prefs.getBoolean("Session_Init_Sent", false);

            Logger.logInfo("got curserver from db " + connectedServer + " " + initSent);
            // A stored init means the session must be rebuilt from the stored user, so the clock
            // starts now; isSessionActive then reports true and, after 30 seconds with the network
            // reachable, calls recreateSession.
            if (initSent) {
                sessionStartMillis = System.currentTimeMillis();

                String userName = prefs.getString("Session_User_Name", null);
                int userId = prefs.getInt("Session_User_Id", -1);
                // The restored Profile carries only the id and the nickname; missing preferences
                // give -1 and a null nickname.
                user = new Profile();
                user.setUserId(userId);
                user.setNickname(userName);
                Logger.logInfo("SessionPrefs: " + userName + ", " + userId);
            }

        } catch (Exception ex) {
            // A failure leaves whatever fields were set before it, and the constructor still
            // completes.
            Logger.logError("Error retrieving session state", ex);
        }

    }

    private boolean sendInitialRequest() {
        // State 4 marks the reply whose Category array onResult hands to ProfileSectionViews.
        return QuatschaApp.getConnectionManager().sendRequest(new UserProfileGroupsRequest(this, 4));
    }

    private void sendNews() {
        // Errors are only logged, so a failing news load never stops the login handling that calls
        // it.
        try {
            NewsManager.getInstance().loadCount(this, 3);
        } catch (Exception e) {
            Logger.logError("sendNews", e);
        }
    }

    /**
     * apply writes in the background, so the call returns before the value reaches storage.
     */
    private void putPrefBoolean(String key, boolean value) {
        SharedPreferences.Editor e = getPreferencesEditor();
        e.putBoolean(key, value);
        e.apply();
    }

    private void putPrefInt(String key, int value) {
        SharedPreferences.Editor e = getPreferencesEditor();
        e.putInt(key, value);
        e.apply();
    }

    /**
     * Handles the answer to the init sent by recreateSession. A non-empty profile list ends the
     * rebuild; the stored user is kept only if a returned profile has the same nickname, and is
     * then logged in again after the message and feed caches are emptied. Without a user, or when
     * no profiles come back, a relogin broadcast goes out; an empty list also restarts the
     * 30-second clock.
     */
    private void handleAuthResponse(ProfileBundle authResponse) {
        Logger.logInfo("SESSION authReceived " + authResponse.getType());
        if (authResponse.getProfiles().size() > 0) {
            sessionStartMillis = 0;
            if (user != null) {
                boolean found = false;
                try {
                    List<Profile> users = authResponse.getProfiles();
                    if (users != null) {
                        for (Profile u : users) {
                            if (u.getNickname().equals(user.getNickname())) {
                                found = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (!found) {
                    user = null;
                }
            }
            if (user == null) {
                Logger.logInfo("user is null send relogin broadcast");
                Intent i = new Intent("a.c.q.relogin");
                // setPackage limits the broadcast to receivers inside this app.
                i.setPackage(QuatschaApp.getAppContext().getPackageName());
                QuatschaApp.getAppContext().sendBroadcast(i);
            } else {
                MessageSyncManager.getInstance().clearCaches();
                FeedCache.getInstance().init();
                login(user.getNickname(), -1, -1, null);
            }
        } else {
            sessionStartMillis = System.currentTimeMillis();
            Intent i = new Intent("a.c.q.relogin");
            i.setPackage(QuatschaApp.getAppContext().getPackageName());
            QuatschaApp.getAppContext().sendBroadcast(i);
        }
    }

    /**
     * Calls each URL in turn on one new thread and only logs the outcome; nothing is reported back
     * to the caller.
     */
    public static void authenticateUrls(final String[] urls) {
        (new Thread() {
            public void run() {
                Logger.logDebug("do HTTP Auth");
                int countOK = 0;
                int countFailed = 0;
                for (String urlString : urls) {
                    Logger.logInfo("call url: " + urlString);
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(urlString);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        if (urlConnection.getResponseCode() != 200) {
                            // A 504 gets exactly one more try: the fresh connection makes its
                            // request when getResponseCode is called in the log line below, and
                            // that second result is not counted.
                            if (urlConnection.getResponseCode() == 504) {
                                urlConnection.disconnect();
                                Logger.logInfo("TRYAGAIN");
                                urlConnection = (HttpURLConnection) url.openConnection();
                            }
                        } else {
                            countOK++;
                        }
                        Logger.logInfo("callurl DONE " + urlString + " " + urlConnection.getResponseCode() + " countOK: " + countOK + " countFailed: " + countFailed);
                    } catch (Exception e) {
                        Logger.logError("callurl", e);
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts to the URL on a new thread; on a 200 the whole body, read as UTF-8, becomes
     * AppConfig.latestVersionName and the listener is called on that background thread, so it must
     * switch to the main thread before touching views. Other codes and errors are only logged and
     * the listener is not called.
     */
    public static void detectIpAddress(final String urlString, IpDetectionListener httpListener) {
        (new Thread() {
            public void run() {
                Logger.logInfo("do IP detection " + urlString);
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    Logger.logInfo("response " + urlConnection.getResponseCode());
                    if (urlConnection.getResponseCode() == 200) {
                        InputStream in = urlConnection.getInputStream();
                        ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Reads in 1024-byte chunks until the end of the stream, so a body of any
                        // length is kept whole.
                        while ((len = in.read(buffer)) != -1) {
                            tmpStream.write(buffer, 0, len);
                        }
                        AppConfig.latestVersionName = new String(tmpStream.toString("UTF-8"));
                        Logger.logInfo("ipDetectionToken received");
                        if (httpListener != null) {
                            httpListener.onIpDetected();
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("ipdetection", e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();

    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        // All Session_ keys live in this private file; ppu and search_nickname go through
        // AppConfig instead.
        return QuatschaApp.getAppContext().getSharedPreferences("Quatscha_Session_Prefs", Context.MODE_PRIVATE);

    }

    private SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    public boolean hasPendingUpload() {
        return pendingUpload != null;
    }

    /**
     * True while a rebuild is pending. Example: a mark set at 10000 and checked at 40001 with the
     * network reachable calls recreateSession, which resets the mark to now when initSent, so the
     * result stays true, or to zero otherwise, so it is false.
     */
    public boolean isSessionActive() {
        // a session pending for more than 30 seconds is recreated while the network is available
        if (sessionStartMillis > 0 && System.currentTimeMillis() - sessionStartMillis > 30000 && QuatschaApp.getConnectionManager().isReachable(false)) {
            recreateSession();
        }
        return sessionStartMillis > 0;
    }

    /**
     * Compares against the entry's userId field, the same value getConnectedServerId returns.
     */
    public boolean isConnectedTo(int serverId) {
        if (connectedServer != null) {
            try {
                if (connectedServer.userId == serverId) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The entry's timestamp field decides when getCachedEntry drops it.
     */
    public void cacheEntry(int userId, PmPermissionData data) {
        responseCache.put(userId, data);
    }

    /**
     * With initSent, the queues are cleared and an init goes out with state 1, which onResult
     * hands to handleAuthResponse; without it there is nothing to rebuild, so the mark is cleared
     * along with the message and feed caches.
     */
    public void recreateSession() {
        Logger.logDebug("RecreateSession() Called " + initSent);
        if (initSent) {
            sessionStartMillis = System.currentTimeMillis();
            Logger.logDebug("Recreate Session: Init Request");
            QuatschaApp.getConnectionManager().clearQueues();
            ServerActions.sendInit(this, 1);
        } else {
            sessionStartMillis = 0;
            QuatschaApp.getConnectionManager().clearQueues();
            MessageSyncManager.getInstance().clearCaches();
            FeedCache.getInstance().init();
        }
    }

    /**
     * Only sends and returns whether sendRequest accepted it; the reply comes to onResult with
     * state 2, or as a sticky SessionEvent(true, message) when it fails.
     */
    public boolean login(String nickname, int year, int sex, ArrayList<ConsentItem> consents) {
        return QuatschaApp.getConnectionManager().sendRequest(new SessionLoginRequest(nickname, year, sex, consents, this, 2));
    }

    public void setNewsListener(NewsListener nl) {
        newsListener = nl;
    }

    public void setMessageListener(MessageListener nl) {
        messageListener = nl;
    }

    public void setAuthListener(AuthListener nl) {
        authListener = nl;
    }

    /**
     * Stores the entry's session id under Session_Server, which restoreSession and
     * getConnectedServer look up, and its user id under Session_LastServer; null leaves the
     * preferences untouched.
     */
    public void setConnectedServer(UserInfo user) {
        Logger.logInfo("setConnectedServer " + user);
        connectedServer = user;
        if (user != null) {
            putPrefInt("Session_Server", user.getSessionId());
            putPrefInt("Session_LastServer", user.getUserId());
            QuatschaApp.trackScreen(user.mood);
        } else {
            QuatschaApp.trackScreen(null);
        }
    }

    /**
     * The preference is written either way; false also drops the user, which stops the chat list
     * timer, the selected chat and the server entry.
     */
    public void setInitSent(boolean b) {
        Logger.logInfo("setInitSent " + b);
        this.initSent = b;
        putPrefBoolean("Session_Init_Sent", initSent);
        if (!initSent) {
            setUser(null);
            ChatListManager.getInstance().setSelected(null);
            setConnectedServer(null);
        }
    }

    /**
     * A non-null user is persisted for restoreSession and starts the chat list timer with 6000;
     * null stops the timer but leaves the stored id and name in place.
     */
    public void setUser(Profile u) {
        user = u;
        if (user != null) {
            SharedPreferences.Editor e = getPreferencesEditor();
            e.putInt("Session_User_Id", user.getUserId());
            e.putString("Session_User_Name", user.getNickname());
            e.apply();

            ChatListManager.getInstance().startTimer(6000);
        } else {
            ChatListManager.getInstance().stopTimer();
        }
    }

    public void setPendingUpload(ContentObject o) {
        this.pendingUpload = o;
    }

    /**
     * Replies to SimpleRequest, ConnectRequest and StatusRequest2 go to their listener if one is
     * set, whether failed or not. Every other reply must carry an Integer state, since it is cast
     * without a check.
     */
    @Override
    public void onResult(ResponseEvent response) {
        if (response.getRequest() instanceof SimpleRequest) {
            if (authListener != null) {
                authListener.onAuthReceived((ProfileBundle) response.getData());
            }
        } else if (response.getRequest() instanceof ConnectRequest) {
            if (messageListener != null) {
                messageListener.onMessage((ConnectRequest) response.getRequest());
            }
        } else if (response.getRequest() instanceof StatusRequest2) {
            if (newsListener != null) {
                newsListener.onNews((StatusRequest2) response.getRequest());
            }
        } else {
            // Response code 120, or any failed login, is posted sticky so a screen that subscribes
            // later still sees it.
            if (response.getResponseCode() == 120 || (response.getRequest() instanceof SessionLoginRequest && response.isFailed())) {
                de.greenrobot.event.EventBus.getDefault().postSticky(new SessionEvent(true, response.getMessage()));
            } else {
                if (!response.isFailed()) {
                    int reqType = (Integer) response.getState();
                    switch (reqType) {
                    case 1:
                        Logger.logDebug("Recreate Session: Init Received");
                        handleAuthResponse((ProfileBundle) response.getData());
                        break;
                    case 2:
                        Logger.logDebug("Recreate Session: Login Received");
                        // The login replaces the session: queued requests are dropped, and a
                        // rebuild that was still pending also sends a LeaveRoomRequest before the
                        // mark is cleared.
                        QuatschaApp.getConnectionManager().clearQueues();
                        if (sessionStartMillis > 0) {
                            sessionStartMillis = 0;
                            QuatschaApp.getConnectionManager().sendRequest(new LeaveRoomRequest());
                        }
                        sessionStartMillis = 0;
                        sendNews();

                        FriendListCache.getInstance().refresh();
                        ChatCategoryProvider.getInstance().refresh();
                        // Settings and the feed are fetched one second after the login, on their
                        // own thread, after the other first requests have gone out.
                        Thread t = new Thread("firstrequests") {
                            public void run() {
                                try {
                                    // Waits on the thread's own monitor, which nothing notifies,
                                    // so this acts as a one-second sleep.
                                    synchronized (this) {
                                        wait(1000);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                SettingsManager.getInstance().fetchSettings();
                                FeedCache.getInstance().requestFetch(0);
                            }
                        };
                        t.start();
                        sendInitialRequest();
                        // Sticky so that screens created after the login still receive the success
                        // event.
                        de.greenrobot.event.EventBus.getDefault().postSticky(new SessionEvent(false, null));
                        uploadPendingContent();

                        // Clears the saved search text for this server id, or for -1 when no
                        // server is known.
                        AppConfig.setStringPref("search_nickname" + getConnectedServerId(), "");

                        break;
                    case 4:
                        // The reply to sendInitialRequest.
                        ProfileSectionViews.setSections((Category[]) response.getData());
                        de.greenrobot.event.EventBus.getDefault().post(new UserProfileAttributeFinishEvent());
                        break;
                    default:
                        Logger.logDebug("Unknown Session Resp " + response.getState() + " " + response.getRequest());
                        break;
                    }
                } else {
                    // A failed init resets the stored account; other failures are only logged.
                    if (response.getRequest() instanceof InitRequest) {
                        AppConfig.resetAccount();
                    }
                    Logger.logWarning("Session response error code: " + response.getResponseCode());
                }
                return;
            }
        }

    }

    /**
     * The ppu preference takes priority: when non-empty it is sent as a jpg UploadRequest with no
     * callback; otherwise a held pendingUpload goes to UploadService as a one-element list. Both
     * get contentType 2, description true and sourceId -2, and pendingUpload is not cleared here.
     */
    public void uploadPendingContent() {
        SharedPreferences prefs = AppConfig.getPrefs();
        String ppu = prefs.getString("ppu", "");
        if (!TextUtils.isEmpty(ppu)) {
            ContentObject upload = new ContentObject();
            upload.setMimeType(ContentObject.getMimeTypeFromExtension("jpg"));
            upload.contentType = 2;
            upload.description = true;
            upload.setCaption(ppu);
            upload.sourceId = -2;
            Logger.logInfo("SEND UPLOAD");
            QuatschaApp.getConnectionManager().sendRequest(new UploadRequest(upload, null, 1));
        } else {

            if (pendingUpload != null) {
                pendingUpload.contentType = 2;
                pendingUpload.description = true;
                pendingUpload.sourceId = -2;

                ArrayList<ContentObject> contentList = new ArrayList<ContentObject>(1);
                contentList.add(pendingUpload);
                Intent i = new Intent(QuatschaApp.getAppContext(), UploadService.class);
                i.putExtra("a.c.ucontent", contentList);
                QuatschaApp.getAppContext().startService(i);
            }
        }
    }

    public void clearCache() {
        try {
            // Replacing the cache drops all entries at once.
            responseCache = new LruCache<Integer, PmPermissionData>(20);
        } catch (Exception e) {
        }
    }

    public void logout() {
        setUser(null);
        ChatListManager.getInstance().setSelected(null);
    }

    /**
     * Ends the current user, sends the login and opens HomeActivity at once, without waiting for
     * the login reply that arrives later through onResult; the caller gets RESULT_OK and this
     * activity finishes.
     */
    public void launchHome(FragmentActivity activity, String nickname, int birthday, int gender, ArrayList<ConsentItem> consents, Bundle extras) {
        SessionManager.getInstance().logout();
        SessionManager.getInstance().login(nickname, birthday, gender, consents);
        Intent i = new Intent(activity, HomeActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.startActivity(i);
        activity.finish();
    }

    public void launchHomeWithExtras(FragmentActivity activity, String nickname, Bundle extras) {
        SessionManager.getInstance().logout();
        SessionManager.getInstance().login(nickname, -1, -1, null);
        Intent i = new Intent(activity, HomeActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Falls back to the stored Session_Server id when the field is null, so after a cleared
     * session the server can be found again from preferences.
     */
    public UserInfo getConnectedServer() {
        if (this.connectedServer == null) {
            try {
                connectedServer = ServerActions.findServerById(getPreferences().getInt("Session_Server", -1));
            } catch (Exception ex) {
                Logger.logError("Error retrieving session state", ex);
            }
        }

        return connectedServer;
    }

    public int getConnectedServerId() {
        if (getConnectedServer() != null)
            try {
                return getConnectedServer().userId;
            } catch (Exception e) {
                return -1;
            }
        return -1;
    }

    /**
     * Without a known server this falls back to the app-wide server config; isSpecialServer checks
     * for mode 3.
     */
    public int getServerMode() {
        if (getConnectedServer() != null)
            return getConnectedServer().score;
        return AppConfig.serverConfig.score;
    }

    public int getServerKind() {
        if (getConnectedServer() != null)
            return getConnectedServer().getSessionId();
        return -1;
    }

    public boolean isInitSent() {
        return initSent;
    }

    public int getUserId() {
        if (user != null) {
            return user.getUserId();
        }
        return -1;
    }

    /**
     * Example: an entry with timestamp T is returned until T + 300000; a read after that removes
     * it and returns null, as does an unknown id.
     */
    public PmPermissionData getCachedEntry(int userId) {
        PmPermissionData data = responseCache.get(userId);
        if (data != null && data.timestamp + 300000 < System.currentTimeMillis()) {
            responseCache.remove(userId);
            data = null;
        }
        return data;
    }

    public ContentObject getPendingUpload() {
        return pendingUpload;
    }

    public Profile getUser() {
        return user;
    }

    public interface IpDetectionListener {
        public void onIpDetected();
    }

    public interface NewsListener {
        public void onNews(StatusRequest2 request);
    }

    public interface MessageListener {
        public void onMessage(ConnectRequest request);
    }

    /**
     * Doubles the interval, 60 instead of 30, on a server whose mode is 3.
     */
    public int getPollInterval() {
        return isSpecialServer() ? 60 : 30;
    }

    public boolean isSpecialServer() {
        return getServerMode() == 3;
    }

    /**
     * These read the field directly, without the reload in getConnectedServer, so they are false
     * while it is null.
     */
    public boolean isServerMuted() {
        return connectedServer != null && connectedServer.isMuted();
    }

    public boolean isServerBlocked() {
        return connectedServer != null && connectedServer.isBlocked();
    }

    public boolean isServerOnline() {
        return connectedServer != null && connectedServer.isOnline();
    }

    public interface AuthListener {
        public void onAuthReceived(ProfileBundle profile);
    }

}
