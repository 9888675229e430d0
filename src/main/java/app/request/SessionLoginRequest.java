/*
 * Logs in a user and applies the server's answer to shared app state. writeTo sends the
 * registration id, the key bytes, the login values and the stored campaign preferences. A
 * successful onComplete reads one long fixed-order response: first the profile values into locals,
 * then many AppConfig fields and the privacy block. After reading, it refreshes purchases, builds
 * a Profile from the locals, stores it through the chat connection and sets it in SessionManager.
 * Both directions share static AppConfig state, so clearing encryptedKey on success changes what
 * the next login writes.
 */
package app.request;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.requests.data.PrivacyResponseData;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import network.ResultCallback;
import stream.DataStream;
import app.model.BillingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Login request; a successful response fills the app configuration and the current user's profile
 */
public class SessionLoginRequest extends BaseRequest<Void> {

    /** String that contains the login name to be sent to the server */
    private String login;

    /** Integer sent to the server after the login name */
    private int age;

    /** Integer sent to the server after the age */
    private int region;

    /**
     * Create login request
     * @param login String that contains the login name
     * @param age Integer sent to the server after the login name
     * @param region Integer sent to the server after the age
     * @param consentValues Consent items, not sent by this request
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public SessionLoginRequest(String login, int age, int region, ArrayList<ConsentItem> consentValues, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.state = 15139;
        this.login = login;
        this.age = age;
        this.region = region;
        // Clearing here means privacy data from an earlier login never survives into this one. A
        // failed login leaves it null, because only the success branch sets it again.
        AppConfig.privacyData = null;
    }

    /**
     * On success reads the profile, configuration and privacy data and stores them; otherwise the base request reads the response
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // errorCode must already hold the result code when this runs, since it is checked before
        // anything is read from the stream. The base onComplete is called only on the failure
        // path.
        if (errorCode == 100) {

            // Login was successful
            AppConfig.markMigrated();
            // After this, the next writeTo sends a zero-length byte block instead of the old key.
            AppConfig.encryptedKey = null;


            // The profile values come first in the response but are only kept in locals. The
            // Profile is built after the whole response is consumed, so these reads must keep
            // their position ahead of the configuration reads.
            int future_userId = stream.readInt();
            String future_nickname = stream.readString();
            String future_title = stream.readText();
            int future_clientImageId = stream.readInt();
            int future_contentImageId = stream.readInt();

            long future_flags = stream.readLong();
            int future_rank = stream.readInt();
            int future_gender = stream.readInt();
            int future_year = stream.readInt();
            int future_month = stream.readInt();
            int future_day = stream.readInt();
            int future_region = stream.readInt();
            String future_description = stream.readString();
            SparseArray<Object> future_attributes = ProfileSectionViews.readSavedValues(stream);
            String future_bio = stream.readString();
            AppConfig.isLoggedIn = stream.readBoolean();
            // The country code is present only when the preceding flag is true. Reading it
            // unconditionally would shift every later field.
            if (AppConfig.isLoggedIn)
                AppConfig.countryCode = stream.readString();
            AppConfig.fromBackground = stream.readBoolean();
            ActionCommands.readUserList(stream);
            AppConfig.isDebug = stream.readBoolean();

            AppConfig.hasNotifications = stream.readBoolean();
            String gcmSentId = stream.readString();
            // The stored preference is overwritten only by a non-empty value, so an empty value
            // keeps what was saved before.
            if (!TextUtils.isEmpty(gcmSentId)) {
                AppConfig.setStringPref("gcmsid", gcmSentId);
            }
            AppConfig.pendingPushText = stream.readString();
            AppConfig.faqUrl = stream.readString();
            AppConfig.rulesUrl = stream.readString();
            AppConfig.contactUrl = stream.readString();
            AppConfig.vipUrl = stream.readString();

            AppConfig.sessionKey = stream.readString();
            AppConfig.cachedUserId = stream.readString();
            AppConfig.deviceToken = stream.readToken();
            AppConfig.gcmSenderId = stream.readText();
            AppConfig.pageCount = stream.readInt();
            AppConfig.appVersionLabel = stream.readString();
            AppConfig.unreadCount = stream.readInt();
            AppConfig.setStringPref("lk", stream.readString());

            AppConfig.cachedSession = stream.readOptionalString();
            AppConfig.cachedToken = stream.readOptionalString();
            AppConfig.lastStatus = stream.readOptionalString();
            AppConfig.maxRetries = stream.readInt();
            AppConfig.apiVersion = stream.readInt();
            AppConfig.maxLength = stream.readInt();
            AppConfig.pageSize = stream.readInt();
            AppConfig.pushSenderName = stream.readString();
            AppConfig.lastNotice = stream.readString();
            AppConfig.lastError = stream.readString();
            AppConfig.launchCount = stream.readInt();
            AppConfig.bufferSize = stream.readInt();
            AppConfig.privacyAccepted = stream.readBoolean();
            AppConfig.privacyChecked = stream.readBoolean();
            // This block must match the one in PrivacyRequest field for field, including linkText
            // being read only when defaultValue is true. An itemCount of zero or less leaves
            // checkBoxes unset.
            boolean hasPrivacyData = stream.readBoolean();
            if (hasPrivacyData) {
                PrivacyResponseData privacyData = new PrivacyResponseData();
                privacyData.title = stream.readString();
                privacyData.text = stream.readString();
                int itemCount = stream.readInt();
                if (itemCount > 0) {
                    privacyData.checkBoxes = new PrivacyResponseData.CheckBoxInfo[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        privacyData.checkBoxes[i] = new PrivacyResponseData.CheckBoxInfo();
                        privacyData.checkBoxes[i].label = stream.readString();
                        privacyData.checkBoxes[i].description = stream.readString();
                        privacyData.checkBoxes[i].checked = stream.readBoolean();
                        privacyData.checkBoxes[i].checkBoxId = stream.readInt();
                        privacyData.checkBoxes[i].mandatory = stream.readBoolean();
                        privacyData.checkBoxes[i].linkUrl = stream.readString();
                        privacyData.checkBoxes[i].defaultValue = stream.readBoolean();
                        if (privacyData.checkBoxes[i].defaultValue) {
                            privacyData.checkBoxes[i].linkText = stream.readString();
                        }
                    }
                }
                AppConfig.privacyData = privacyData;

            } else {
                AppConfig.privacyData = null;
            }

            // reload available purchases
            try {
                // By this point the whole response has been read. A failure here is logged and
                // does not stop the login, so the profile is still built and set.
                BillingHelper.refreshPurchases();
            } catch (Exception e) {
                Logger.logError("", e);
            }

            Profile profile = new Profile();
            profile.setUserId(future_userId);
            profile.setNickname(future_nickname);
            profile.setTitle(future_title);
            // The content image wins whenever it is positive. For example, content 0 and client 42
            // give photo 42 with photoChanged false, while content 7 gives photo 7 with
            // photoChanged true.
            profile.setPhotoId(future_contentImageId > 0 ? future_contentImageId : future_clientImageId);
            profile.photoChanged = future_contentImageId > 0;
            // The cast keeps only the low 32 bits of the flags. For example, 0x100000005L becomes
            // 5.
            profile.setFlags((int)future_flags);
            profile.rank = future_rank;
            // Only 2 and 1 map to a gender; any other value, such as 0 or 3, becomes Unknown.
            if (future_gender == 2) {
                profile.setGender(Profile.Gender.Female);
            }
            else if (future_gender == 1) {
                profile.setGender(Profile.Gender.Male);
            }
            else {
                profile.setGender(Profile.Gender.Unknown);
            }

            // GregorianCalendar treats the month as zero-based. For example, year 1990, month 4
            // and day 12 give 12 May 1990.
            profile.setBirthday(new GregorianCalendar(future_year, future_month, future_day).getTime());
            profile.setLocationId(future_region);
            profile.setAttributes(future_attributes);
            profile.setLoadState(4);
            profile.setBio(future_bio);
            profile.description = future_description;

            try {
                // A failure to store the profile is logged only, so SessionManager still receives
                // the user below.
                QuatschaApp.getChatConnection().insertOrUpdateUser(SessionManager.getInstance().getServerKind(), profile, 23);
            } catch (Exception e) {
                Logger.logError("", e);
            }
            SessionManager.getInstance().setUser(profile);
            AppConfig.setFeatureState(1, 1);

        }
        else {
            super.onComplete(stream);
        }

    }

    /**
     * Sends the registration id, the key bytes, the login values and the stored campaign preferences
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // The write order here is the request layout the server reads, and it has to stay in this
        // sequence.
        stream.writeId(ActionCommands.getRegistrationId());
        
        // The byte block is written even when there is no key, as a zero-length array, so the
        // fields after it keep their position.
        if (AppConfig.encryptedKey != null)
            stream.writeBytes(AppConfig.encryptedKey, 0, AppConfig.encryptedKey.length);
        else
            stream.writeBytes(new byte[0], 0, 0);
        
        stream.writeString(login);
        stream.writeInt(age);
        stream.writeInt(region);

        stream.writeBoolean(AppConfig.hasWearApp);

        SharedPreferences prefs = AppConfig.getPrefs();
        // Each preference falls back to a default, so a missing value is still written and the
        // number of fields stays fixed.
        stream.writeString(prefs.getString("utm_source", ""));
        stream.writeString(prefs.getString("utm_medium", ""));
        stream.writeString(prefs.getString("utm_term", ""));
        stream.writeString(prefs.getString("utm_content", ""));
        stream.writeString(prefs.getString("utm_campaign", ""));
        stream.writeString(prefs.getString("s2s1", ""));
        stream.writeString(prefs.getString("s2s2", ""));
        stream.writeString(prefs.getString("bid", ""));
        stream.writeInt(AppConfig.versionCode);

        stream.writeBoolean(AppConfig.enableDebugLog);

    }

}
