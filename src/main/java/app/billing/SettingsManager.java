/*
 * Moves the user's settings between the default SharedPreferences and the server, and offers
 * static helpers for clearing caches, resetting tips and switching language. onResult maps the
 * server's numeric modes onto entries of string-array resources and stores them, while
 * uploadSettingsFromPrefs applies the reverse mappings and sends the result in a SettingsRequest.
 * The static get...Mode helpers do the string-to-number step for several of those keys. A
 * server_sync_dirty flag is cleared when onResult sees a successful reply that is not a fetch
 * result.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.request.SettingsRequest;
import app.settings.SettingsData;
import app.util.TipHelper;
import app.util.UiHelper;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.Locale;

public class SettingsManager implements ResultCallback {
    private static SettingsManager instance;

    private SettingsManager() {
    }

    /**
     * The chat connection's store is cleared on a separate thread named deleteCache, while the
     * other caches are cleared on the calling thread, so the success toast can appear before the
     * store is empty. EntityCache and FriendListCache keep their instances; only their contents
     * are reset.
     */
    public static void clearCache() {
        Thread t = new Thread("deleteCache") {
            @Override
            public void run() {
                QuatschaApp.getChatConnection().clearAll();
            }
        };
        t.start();
        QuatschaApp.clearImageCache();
        EntityCache.getInstance().clear();
        FriendListCache.getInstance().resetState();
        ChatCategoryProvider.getInstance().reset();
        ServerCache.getInstance().reset();
        MessageSyncManager.getInstance().clearCaches();
        ChatListManager.getInstance().clearEntries();
        InAppNotificationView.InAppNotification.showSuccess(R.string.settings_cache_del_toast);
        ProfileListCache.clearCache();
    }

    /**
     * Null prefs means the default shared preferences. Returns the position, 0 to 2, of the stored
     * string in settings_blockusermessages. A missing key reads as entry 0, and any unmatched
     * string also gives 0.
     */
    public static int getBlockUserMessagesMode(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        }
        String[] chatperm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_blockusermessages);
        String chat = prefs.getString("pref_blockusermessages", chatperm[0]);

        if (chat == null || chat.equals(chatperm[0])) {
            return 0;
        }
        if (chat.equals(chatperm[1])) {
            return 1;
        }
        if (chat.equals(chatperm[2])) {
            return 2;
        }
        return 0;
    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Only the first entry of settings_notificationimages_keys gives 0. Every other stored string,
     * including unknown ones, gives 1, which mirrors onResult writing entry 1 for any non-zero
     * server value.
     */
    public static int getNotifImgMsgMode(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        }
        String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
        String mode = prefs.getString("pref_notifimgmsg", perm[0]);
        if (mode.equals(perm[0])) {
            return 0;
        }
        return 1;
    }

    /**
     * Same mapping as getNotifImgMsgMode, applied to the pref_notifimgnews key.
     */
    public static int getNotifImgNewsMode(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        }
        String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
        String mode = prefs.getString("pref_notifimgnews", perm[0]);
        if (mode.equals(perm[0])) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the stored value's position in settings_sound_keys: entry 1 gives 1 and entry 2
     * gives 2, while entry 0, a missing key or any other string gives 0.
     */
    public static int getMobileSoundMode(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        }
        String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
        String mode = prefs.getString("pref_mobilesounds", perm[0]);
        if (mode.equals(perm[0])) {
            return 0;
        }
        if (mode.equals(perm[1])) {
            return 1;
        }
        if (mode.equals(perm[2])) {
            return 2;
        }
        return 0;
    }

    /**
     * Uses the same positions in settings_sound_keys as getMobileSoundMode, read from
     * pref_mobilevib; onResult writes both keys from server values 1 and 2 in the same way.
     */
    public static int getMobileVibMode(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        }
        String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
        String mode = prefs.getString("pref_mobilevib", perm[0]);
        if (mode.equals(perm[0])) {
            return 0;
        }
        if (mode.equals(perm[1])) {
            return 1;
        }
        if (mode.equals(perm[2])) {
            return 2;
        }
        return 0;
    }

    /**
     * Reads the flag that onResult clears after a successful upload. The default is false, so a
     * fresh install is not treated as dirty.
     */
    public static boolean isServerSyncDirty(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("server_sync_dirty", false);
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Sets the static AppConfig fields showMainFeatureInfo and showPremiumSplash along with the
     * stored preferences, so code reading either one sees the reset state.
     */
    public static void resetTipsSettings() {
        TipHelper.resetTips();
        AppConfig.showMainFeatureInfo = true;
        AppConfig.setBooleanPref("smfi", true);
        AppConfig.showPremiumSplash = true;
        AppConfig.setIntPref("spsii", 0);
        AppConfig.setIntPref("uh-3", 0);
        AppConfig.setIntPref("uh-1", 0);
        AppConfig.setIntPref("uh-2", 0);
        AppConfig.setIntPref("SHOWBULBNEW", 0);
        AppConfig.setIntPref("SPMAB", 0);
        AppConfig.setIntPref("SPMEB", 0);
        AppConfig.setBooleanPref("shsase", true);
        AppConfig.setIntPref("updinfo", 0);
        AppConfig.setIntPref("assinfo", 0);
        InAppNotificationView.InAppNotification.showSuccess(R.string.settings_tips_reset_toast);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isServerSyncDirty sees the new value immediately.
     */
    public static void setServerSyncDirty(Context context, boolean dirty) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("server_sync_dirty", dirty);
        e.apply();
    }

    /**
     * The language is stored before the locale comparison, so it is saved even when the locale is
     * unchanged. Locale equality includes the country, so a configuration locale of de_AT against
     * "de" counts as a change and triggers both the configuration update and
     * UiHelper.logout(activity, true). An equal locale skips both.
     */
    public static void setLanguage(String lang, Activity activity) {
        AppConfig.setLanguage(lang);
        AppConfig.setStringPref("pref_language", lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        if (!config.locale.equals(locale)) {
            config.locale = locale;
            activity.getResources().updateConfiguration(config, null);
            UiHelper.logout(activity, true);
        }
    }

    /**
     * Handles only events whose getSize() is 15196 and ignores all others. Both branches act only
     * when the event has not failed and its response code is 100. A reply whose data is not a
     * fetch result clears the dirty flag, and a fetch result overwrites the local preferences with
     * the server's values.
     */
    @Override
    public void onResult(ResponseEvent event) {
        if (event.getSize() == 15196) {
            SettingsData data = (SettingsData) event.getData();
            if (!data.isFetchResult()) {
                if (!event.isFailed() && event.getResponseCode() == 100) {
                    setServerSyncDirty(QuatschaApp.getAppContext(), false);
                    // pref_filterchanged is cleared after requestFetch(0), so the feed is
                    // re-initialised and fetched once per change rather than on every later
                    // successful upload.
                    if (AppConfig.getPrefs().getBoolean("pref_filterchanged", false)) {
                        FeedCache.getInstance().init();
                        FeedCache.getInstance().requestFetch(0);
                        AppConfig.setBooleanPref("pref_filterchanged", false);
                    }
                }
            } else if (!event.isFailed() && event.getResponseCode() == 100) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
                SharedPreferences.Editor editor = prefs.edit();
                String[] frenchHot = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_imagemsg);
                // Server values 2 and 3 map to entries 1 and 2, and every other value, including 0
                // and 1, maps to entry 0. uploadSettingsFromPrefs maps entry 0 back to 1, so a
                // fetched 0 is uploaded as 1.
                if (data.imageMsgMode == 2) {
                    editor.putString("pref_imagemsg", frenchHot[1]);
                } else if (data.imageMsgMode == 3) {
                    editor.putString("pref_imagemsg", frenchHot[2]);
                } else {
                    editor.putString("pref_imagemsg", frenchHot[0]);
                }
                editor.putBoolean("pref_onlinemsg", data.onlineMsg);
                // The server sends a disabled flag while the preference holds the enabled state,
                // so the value is inverted. Tracking is switched right away rather than when the
                // editor is applied.
                editor.putBoolean("pref_sendstats", !data.statsDisabled);
                QuatschaApp.setTrackingEnabled(!data.statsDisabled);
                editor.putBoolean("pref_compactmode", data.compactMode);
                editor.putBoolean("pref_invvisitor", data.invisibleVisitor);
                String[] chatperm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_blockusermessages);
                // These are the positions that getBlockUserMessagesMode reads back: 1 and 2 map to
                // entries 1 and 2, and anything else maps to entry 0.
                if (data.blockUserMessages == 1) {
                    editor.putString("pref_blockusermessages", chatperm[1]);
                } else if (data.blockUserMessages == 2) {
                    editor.putString("pref_blockusermessages", chatperm[2]);
                } else {
                    editor.putString("pref_blockusermessages", chatperm[0]);
                }
                editor.putBoolean("pref_pmfakefilter", data.pmFakeFilter);
                editor.putBoolean("pref_pmsearchfilter", data.pmSearchFilter);
                // The flag words are stored unchanged as longs, and uploadSettingsFromPrefs sends
                // them back as read.
                editor.putLong("pref_mobileflags", data.mobileFlags);
                editor.putLong("pref_emailflags", data.emailFlags);
                // Each frequency is two-valued locally: server 1 stores entry 1 of
                // settings_frequency_keys and any other value stores entry 0. A server value of 2
                // therefore comes back as 0 on the next upload.
                String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_frequency_keys);
                if (data.mobileMsgFrequency == 1) {
                    editor.putString("pref_mobilemsgfrequ", perm[1]);
                } else {
                    editor.putString("pref_mobilemsgfrequ", perm[0]);
                }
                if (data.mobilePicFrequency == 1) {
                    editor.putString("pref_mobilepicfrequ", perm[1]);
                } else {
                    editor.putString("pref_mobilepicfrequ", perm[0]);
                }
                if (data.mobileUserFrequency == 1) {
                    editor.putString("pref_mobileuserfrequ", perm[1]);
                } else {
                    editor.putString("pref_mobileuserfrequ", perm[0]);
                }
                if (data.mobileActivityFrequency == 1) {
                    editor.putString("pref_mobileactivityfrequ", perm[1]);
                } else {
                    editor.putString("pref_mobileactivityfrequ", perm[0]);
                }
                if (data.emailMsgFrequency == 1) {
                    editor.putString("pref_emailmsgfrequ", perm[1]);
                } else {
                    editor.putString("pref_emailmsgfrequ", perm[0]);
                }
                if (data.emailPicFrequency == 1) {
                    editor.putString("pref_emailpicfrequ", perm[1]);
                } else {
                    editor.putString("pref_emailpicfrequ", perm[0]);
                }
                if (data.emailUserFrequency == 1) {
                    editor.putString("pref_emailuserfrequ", perm[1]);
                } else {
                    editor.putString("pref_emailuserfrequ", perm[0]);
                }
                if (data.emailActivityFrequency == 1) {
                    editor.putString("pref_emailactivityfrequ", perm[1]);
                } else {
                    editor.putString("pref_emailactivityfrequ", perm[0]);
                }
                String[] soundperm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
                if (data.mobileSounds == 1) {
                    editor.putString("pref_mobilesounds", soundperm[1]);
                } else if (data.mobileSounds == 2) {
                    editor.putString("pref_mobilesounds", soundperm[2]);
                } else {
                    editor.putString("pref_mobilesounds", soundperm[0]);
                }
                if (data.mobileVibration == 1) {
                    editor.putString("pref_mobilevib", soundperm[1]);
                } else if (data.mobileVibration == 2) {
                    editor.putString("pref_mobilevib", soundperm[2]);
                } else {
                    editor.putString("pref_mobilevib", soundperm[0]);
                }
                String[] showImage = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
                if (data.notifImgMsg == 0) {
                    editor.putString("pref_notifimgmsg", showImage[0]);
                } else {
                    editor.putString("pref_notifimgmsg", showImage[1]);
                }
                if (data.notifImgNews == 0) {
                    editor.putString("pref_notifimgnews", showImage[0]);
                } else {
                    editor.putString("pref_notifimgnews", showImage[1]);
                }
                editor.putString("pref_primaryemail", data.primaryEmail);
                editor.putBoolean("pref_primaryvalid", data.primaryValid);
                editor.putBoolean("pref_primaryselected", data.primarySelected);
                // The send-again flags are cleared through AppConfig, separately from this editor.
                AppConfig.setBooleanPref("pref_primarysendagain", false);
                editor.putString("pref_altemail", data.altEmail);
                editor.putBoolean("pref_altvalid", data.altValid);
                editor.putBoolean("pref_altselected", data.altSelected);
                AppConfig.setBooleanPref("pref_altsendagain", false);
                // All of the editor's writes above become visible together here.
                editor.apply();
            }
        }
    }

    /**
     * A null token is replaced by a fresh Object, so the request always carries a non-null token.
     * The request gets null in the place where sendSettings passes the data to upload.
     */
    public boolean enqueueRequest(ResultCallback callback, Object token) {
        if (token == null) {
            token = new Object();
        }
        SettingsRequest request = new SettingsRequest(null, callback, token);
        return QuatschaApp.getConnectionManager().sendRequest(request);
    }

    /**
     * Builds the upload from stored preferences, applying the reverse of the mappings in
     * onResult. The reply comes back to this instance's onResult.
     */
    public void uploadSettingsFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        SettingsData data = new SettingsData();
        data.imageMsgMode = 0;
        // This is the reverse of onResult: entry 0 becomes 1, entry 1 becomes 2 and entry 2
        // becomes 3, while a string matching none of them stays 0. A missing key reads as entry 0
        // and so uploads 1.
        String[] frenchHot = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_imagemsg);
        String blur = prefs.getString("pref_imagemsg", frenchHot[0]);
        if (blur.equals(frenchHot[0])) {
            data.imageMsgMode = 1;
        } else if (blur.equals(frenchHot[1])) {
            data.imageMsgMode = 2;
        } else if (blur.equals(frenchHot[2])) {
            data.imageMsgMode = 3;
        }
        data.onlineMsg = prefs.getBoolean("pref_onlinemsg", true);
        // Turns the stored enabled state back into the server's disabled flag and switches
        // tracking immediately, as onResult does.
        data.statsDisabled = !prefs.getBoolean("pref_sendstats", true);
        QuatschaApp.setTrackingEnabled(!data.statsDisabled);
        data.compactMode = prefs.getBoolean("pref_compactmode", false);
        data.invisibleVisitor = prefs.getBoolean("pref_invvisitor", false);
        data.blockUserMessages = getBlockUserMessagesMode(prefs);
        data.pmFakeFilter = prefs.getBoolean("pref_pmfakefilter", false);
        data.pmSearchFilter = prefs.getBoolean("pref_pmsearchfilter", false);
        // A missing flag preference defaults to Long.MAX_VALUE, which has every bit set except the
        // sign bit.
        data.mobileFlags = prefs.getLong("pref_mobileflags", Long.MAX_VALUE);
        data.emailFlags = prefs.getLong("pref_emailflags", Long.MAX_VALUE);
        String[] perm = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_frequency_keys);
        data.mobileMsgFrequency = 0;
        // Each frequency uploads 1 only for entry 1 of settings_frequency_keys; entry 0, a missing
        // key or any other string leaves it at 0.
        String pm = prefs.getString("pref_mobilemsgfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.mobileMsgFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.mobileMsgFrequency = 1;
        }
        data.mobilePicFrequency = 0;
        pm = prefs.getString("pref_mobilepicfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.mobilePicFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.mobilePicFrequency = 1;
        }
        data.mobileUserFrequency = 0;
        pm = prefs.getString("pref_mobileuserfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.mobileUserFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.mobileUserFrequency = 1;
        }
        data.mobileActivityFrequency = 0;
        pm = prefs.getString("pref_mobileactivityfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.mobileActivityFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.mobileActivityFrequency = 1;
        }
        data.emailMsgFrequency = 0;
        pm = prefs.getString("pref_emailmsgfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.emailMsgFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.emailMsgFrequency = 1;
        }
        data.emailPicFrequency = 0;
        pm = prefs.getString("pref_emailpicfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.emailPicFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.emailPicFrequency = 1;
        }
        data.emailUserFrequency = 0;
        pm = prefs.getString("pref_emailuserfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.emailUserFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.emailUserFrequency = 1;
        }
        data.emailActivityFrequency = 0;
        pm = prefs.getString("pref_emailactivityfrequ", perm[0]);
        if (pm.equals(perm[0])) {
            data.emailActivityFrequency = 0;
        } else if (pm.equals(perm[1])) {
            data.emailActivityFrequency = 1;
        }
        // These four reuse the static mode helpers, which fall back to 0 for unmatched strings.
        data.mobileSounds = getMobileSoundMode(prefs);
        data.mobileVibration = getMobileVibMode(prefs);
        data.notifImgMsg = getNotifImgMsgMode(prefs);
        int newsMode = getNotifImgNewsMode(prefs);
        data.notifImgNews = newsMode;
        data.primarySelected = prefs.getBoolean("pref_primaryselected", false);
        // Each send-again flag is read and then cleared before the request is sent, so a true
        // value goes into a single upload even when sendSettings returns false.
        data.primarySendAgain = prefs.getBoolean("pref_primarysendagain", false);
        AppConfig.setBooleanPref("pref_primarysendagain", false);
        data.altEmail = prefs.getString("pref_altemail", "");
        data.altSelected = prefs.getBoolean("pref_altselected", false);
        data.altSendAgain = prefs.getBoolean("pref_altsendagain", false);
        AppConfig.setBooleanPref("pref_altsendagain", false);
        sendSettings(data, this, null);
    }

    /**
     * Uses the same token defaulting as enqueueRequest. The return value tells only whether the
     * connection manager accepted the request; the server's answer arrives later through the
     * callback.
     */
    public boolean sendSettings(SettingsData data, ResultCallback callback, Object token) {
        if (token == null) {
            token = new Object();
        }
        SettingsRequest request = new SettingsRequest(data, callback, token);
        return QuatschaApp.getConnectionManager().sendRequest(request);
    }

    /**
     * Uses this instance as the callback, so the reply is handled by onResult.
     */
    public void fetchSettings() {
        enqueueRequest(this, null);
    }
}
