/*
 * Static entry points that build request objects and pass them to the connection manager, plus
 * lookups of server definitions in bundled XML resources. Several senders first call
 * SessionManager.detectIpAddress with the connected server's website value and send only from its
 * callback, so they return before the request is queued. parseServer maps the attributes of a
 * Server element onto a UserInfo. findServerByAppId, findServerById and loadServers walk a
 * resource and use parseServer to build their results.
 */
package app.billing;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.erotiknd.R;

import app.model.ActivityEvent;
import app.model.UserInfo;

import app.request.ChatRoomRequest;
import app.request.ContactSaveRequest;
import app.request.DeleteEntityRequest;
import app.request.DeviceReportRequest;
import app.request.RoomActionRequest;
import app.request.InitRequest;
import app.request.InviteRequest;
import app.request.LoginRequest;
import app.request.PrivacyRequest;
import app.request.ProfileUpdateRequest;
import app.request.CreateActivityEventRequest;
import app.request.RegisterRequest;
import app.request.SendSettingsRequest;
import app.request.SettingsUploadRequest;
import app.request.StringArrayRequest;

import network.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ServerActions {

    public static void sendInviteData() {
        // Missing keys read as empty strings. The invite is sent when at least one stored value is
        // non-empty.
        String aI = AppConfig.getPrefs().getString("inviter", "");
        String bI = AppConfig.getPrefs().getString("invid", "");
        if (!TextUtils.isEmpty(aI) || !TextUtils.isEmpty(bI)) {
            ServerActions.sendInvite(aI, bI);
        }
    }

    /**
     * Any failure while deleting is ignored.
     */
    public static void removeServer(int appId) {
        try {
            QuatschaApp.getChatConnection().deleteNotifData(appId);
        } catch (Exception ignored) {
        }
    }

    public static void connectServer(UserInfo serverInfo) {
        QuatschaApp.getConnectionManager().startNetIO(serverInfo);
    }

    /**
     * A null tag is replaced by a new Object, so the request always carries a distinct non-null
     * tag. The return value is whatever sendRequest returns.
     */
    public static boolean sendLogin(String username, boolean isSuperUser, String password, String accessCode, boolean isBanned, ResultCallback callback, Object tag) {
        if (tag == null) tag = new Object();

        return QuatschaApp.getConnectionManager().sendRequest(new ContactSaveRequest(username, isSuperUser, password, accessCode, isBanned, callback, tag));
    }

    public static boolean sendRoomRequest(int userId, ResultCallback callback, Object tag) {
        if (tag == null) tag = new Object();

        return QuatschaApp.getConnectionManager().sendRequest(new DeleteEntityRequest(userId, callback, tag));
    }

    /**
     * Joins the parts with single spaces and no escaping, so sendGag("x", "5", "1") sends "/gag x
     * 5 1" with flags -1. A space inside text shifts the fields that follow it.
     */
    public static boolean sendGag(String text, String remMs, String yLive, ResultCallback callback, Object tag) {
        return sendCommand("/gag " + text + " " + remMs + " " + yLive, -1, callback, tag);
    }

    public static boolean sendRoomAction(int roomId, int action, ResultCallback callback, Object tag) {
        return QuatschaApp.getConnectionManager().sendRequest(new RoomActionRequest(roomId, action, callback, tag));
    }

    /**
     * Returns the first Server element whose applicationId equals appId, or null once END_DOCUMENT
     * is reached. An element without that attribute reads as -1 and so matches appId -1. The
     * finally block closes the parser in every case.
     */
    public static UserInfo findServerByAppId(int appId) throws IOException, XmlPullParserException {
        XmlResourceParser xrp = QuatschaApp.getAppContext().getResources().getXml(R.xml.chats_nd);
        try {
        // Moves past START_DOCUMENT. The loop inspects the current event before advancing, so the
        // last event before END_DOCUMENT is still checked.
        xrp.next();
        while (true) {
            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                if (xrp.getName().equals("Server")) {
                    int id = xrp.getAttributeIntValue(null, "applicationId", -1);
                    if (id == appId) {
                        return ServerActions.parseServer(xrp);
                    }
                }
            }

            if (xrp.next() == XmlResourceParser.END_DOCUMENT) {
                break;
            }
        }
        return null;
        } finally {
            xrp.close();
        }
    }

    /**
     * Same scan as findServerByAppId, but it matches the Id attribute.
     */
    public static UserInfo findServerById(int appServerId) throws IOException, XmlPullParserException {
        XmlResourceParser xrp = QuatschaApp.getAppContext().getResources().getXml(R.xml.chats_nd);
        try {
        xrp.next();
        while (true) {
            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                if (xrp.getName().equals("Server")) {
                    int id = xrp.getAttributeIntValue(null, "Id", -1);
                    if (id == appServerId) {
                        return ServerActions.parseServer(xrp);
                    }
                }
            }

            if (xrp.next() == XmlResourceParser.END_DOCUMENT) {
                break;
            }
        }
        return null;
        } finally {
            xrp.close();
        }
    }

    /**
     * Returns the matching entries from the XML resource serverHost; the list may be empty but is
     * never null. A non-empty search gets "|" appended, so "de" only matches a Type containing
     * "de|". An empty search matches every Type.
     */
    public static ArrayList<UserInfo> loadServers(String search, int serverHost, boolean showAll) {
        ArrayList<UserInfo> serverList = new ArrayList<UserInfo>(5);
        // Any exception, such as one from a null search, ends the scan and returns the entries
        // collected so far.
        try {

            if(!search.isEmpty()) {
                search += "|";
            }

            XmlResourceParser servers = QuatschaApp.getAppContext().getResources().getXml(serverHost);
            try {
            servers.next();
            do {

                if (servers.getEventType() == XmlResourceParser.START_TAG) {
                    if (servers.getName().equals("Server")) {

                        UserInfo si = parseServer(servers);

                        // Premium entries are kept only when showAll is set.
                        if (showAll || !showAll && !si.premium) {

                            if (si.city == null || si.city.contains(search)) {
                                // Mand must be absent, empty, or contain the SIM operator value.
                                if (si.aboutText == null || si.aboutText.length() == 0 || si.aboutText.contains(AppConfig.simOperator)) {
                                    // MandNOT must be present and, if non-empty, must not contain
                                    // the operator value; an empty MandNOT always passes. With
                                    // operator "A1", MandNOT "B2|C3" passes and "A1|B2" excludes
                                    // the entry. With an empty operator, any non-empty MandNOT
                                    // excludes the entry, since every string contains "".
                                    if (si.statusText != null && (!si.statusText.contains(AppConfig.simOperator) || si.statusText.length() == 0 && AppConfig.simOperator.length() == 0)) {
                                        if (si.photoUrl != null && AppConfig.simOperator != null) {
                                            // When CountryMand is present, it must be a prefix of
                                            // the operator value.
                                            if (AppConfig.simOperator.startsWith(si.photoUrl)) {
                                                serverList.add(si);
                                            }
                                        } else {
                                            serverList.add(si);
                                        }
                                    }
                                }
                            }

                            // Entries whose Type is "debug" are added while AppConfig.initialized
                            // is set, regardless of the filters above.
                            if (si.city != null && (si.city.equals("debug") && AppConfig.initialized)) {
                                serverList.add(si);
                            }
                        }
                    }
                }
            } while (servers.next() != XmlResourceParser.END_DOCUMENT);
            } finally {
                servers.close();
            }
        } catch (Exception localException) {
        }
        return serverList;
    }

    public static boolean sendQuiet(String a, String b, ResultCallback callback, Object tag) {
        return sendCommand("/quiet " + a + " " + b, -1, callback, tag);
    }

    /**
     * Attribute names do not match the UserInfo fields they fill: Name goes to the avatar URL,
     * Port to the level and Type to city. Use this mapping when editing the XML. Missing int
     * attributes default to -1 or 0. Missing resource attributes default to -1, except
     * welcomeImage, which falls back to welcome_app_blur.
     */
    private static UserInfo parseServer(XmlResourceParser parser) {

        UserInfo info = new UserInfo();
        info.setSessionId(parser.getAttributeIntValue(null, "Id", -1));
        info.userId = parser.getAttributeIntValue(null, "applicationId", -1);
        info.setAvatarUrl(parser.getAttributeValue(null, "Name"));
        info.setHandle(parser.getAttributeValue(null, "Description"));
        info.setRank(parser.getAttributeResourceValue(null, "Image", -1));
        info.age = parser.getAttributeResourceValue(null, "homeImage", -1);
        info.country = parser.getAttributeResourceValue(null, "welcomeImage", R.drawable.welcome_app_blur);
        info.setNickname(parser.getAttributeValue(null, "Url"));
        info.setLevel(parser.getAttributeIntValue(null, "Port", 0));
        info.city = parser.getAttributeValue(null, "Type");
        info.aboutText = parser.getAttributeValue(null, "Mand");
        info.statusText = parser.getAttributeValue(null, "MandNOT");
        info.photoUrl = parser.getAttributeValue(null, "CountryMand");
        info.thumbnailUrl = parser.getAttributeValue(null, "package");
        info.photoCount = parser.getAttributeIntValue(null, "minage", 0);
        parser.getAttributeBooleanValue(null, "bunny", false);
        info.premium = parser.getAttributeBooleanValue(null, "isDownloadLink", false);
        info.banned = parser.getAttributeBooleanValue(null, "ignoreNotregistered", false);
        info.mood = parser.getAttributeValue(null, "trackingId");
        info.website = parser.getAttributeValue(null, "ipDetectionUrl");
        info.lastSeen = parser.getAttributeIntValue(null, "keyposition", -1);

        String featureSet = parser.getAttributeValue(null, "FeatureSet");

        // The four recognised names map to scores 1 to 4 in the order tested. Any other non-empty
        // value gives 1 and logs a line. An absent or empty attribute leaves score as UserInfo set
        // it.
        if (featureSet != null && featureSet.length() > 0) {
            if (featureSet.equals("Quatscha")) {
                info.score = 1;
            } else if (featureSet.equals("Flirt")) {
                info.score = 2;
            } else if (featureSet.equals("Sex")) {
                info.score = 3;
            } else if (featureSet.equals("Gay")) {
                info.score = 4;
            } else {
                info.score = 1;
                Logger.logInfo("No FEATURESET selected: Using FEATURESET_QUATSCHA");
            }
        }

        return info;
    }

    public static boolean sendMessage(ActivityEvent em, ResultCallback callback, Object tag) {
        if (tag == null) tag = new Object();

        return QuatschaApp.getConnectionManager().sendRequest(new CreateActivityEventRequest(em, callback, tag));
    }


    /**
     * Nothing is sent until IP detection reports back through the listener. The connected server
     * must be non-null when this is called, because its website field is read at once. The same
     * holds for the other detectIpAddress senders below.
     */
    public static void sendRegistration(final RegistrationData registration, final ResultCallback callback, final Object tag) {

        SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getConnectionManager().sendRequest(new RegisterRequest(registration, callback, tag));
            }
        });
    }

    public static void sendRegistrationEdit(final RegistrationData registration, final ResultCallback callback, final Object tag) {

        SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getConnectionManager().sendRequest(new LoginRequest(registration, callback, tag));
            }
        });
    }

    public static void sendDisconnect(final ResultCallback callback, final Object tag) {

        SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getConnectionManager().sendRequest(new SettingsUploadRequest(callback, tag));
            }
        });
    }

    public static void sendChatList(final ResultCallback callback, final Object tag) {

        // IP detection is skipped once AppConfig.latestVersionName holds a value, and the request
        // is then sent at once.
        if (TextUtils.isEmpty(AppConfig.latestVersionName)) {
            SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
                @Override
                public void onIpDetected() {
                    QuatschaApp.getConnectionManager().sendRequest(new PrivacyRequest(false, callback, tag));
                }
            });
        } else {
            QuatschaApp.getConnectionManager().sendRequest(new PrivacyRequest(false, callback, tag));
        }

    }

    public static void sendUserList(final ResultCallback callback, final Object tag) {

        SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getConnectionManager().sendRequest(new SendSettingsRequest(callback, tag));
            }
        });
    }

    public static void sendInvite(String inviter, String id) {
        QuatschaApp.getConnectionManager().sendRequest(new InviteRequest(inviter, id));
    }

    public static void sendInit(final ResultCallback callback, final Object tag) {
        Logger.logInfo("           SEND         INIT                ");

        SessionManager.detectIpAddress(QuatschaApp.getConnectionManager().getServer().website, new SessionManager.IpDetectionListener() {
            @Override
            public void onIpDetected() {
                // Goes through sendRequestInternal with true instead of sendRequest, unlike every
                // other sender here.
                QuatschaApp.getConnectionManager().sendRequestInternal(new InitRequest(callback, tag), true);
            }
        });

    }

    /**
     * A null tag becomes a new Object. sendGag and sendQuiet route their commands through here
     * with flags -1.
     */
    public static boolean sendCommand(String message, int flags, ResultCallback callback, Object tag) {
        if (tag == null) tag = new Object();

        return QuatschaApp.getConnectionManager().sendRequest(new ChatRoomRequest(message, flags, callback, tag));
    }

    /**
     * The long tag is passed into the request as data, while cb fills the slot that other senders
     * use for the tag object.
     */
    public static boolean sendMessage(String message, int targetId, int senderId, int flags, int param1, int toUserId, long tag, ResultCallback callback, Object cb) {

        return QuatschaApp.getConnectionManager().sendRequest(new DeviceReportRequest(message, targetId, senderId, flags, param1, toUserId, tag, callback, cb));
    }


    public static void sendUserIds(String[] ids) {
        // No callback or tag is given, so the caller learns nothing about the outcome.
        QuatschaApp.getConnectionManager().sendRequest(new StringArrayRequest(ids));
    }

    public static boolean sendPhotoRequest(ActivityEvent em, ResultCallback callback, Object tag) {
        if (tag == null) tag = new Object();

        return QuatschaApp.getConnectionManager().sendRequest(new ProfileUpdateRequest(em, callback, tag));
    }

}
