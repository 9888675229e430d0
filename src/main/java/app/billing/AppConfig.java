/*
 * Holds process-wide app settings in static fields and fills them at startup from package info,
 * string and boolean resources, default SharedPreferences and the telephony service. initConfig is
 * the entry point. It reads the version, then the resource values, then applies the language.
 * Next, loadDeviceIds may wipe the account when the SIM changes and builds deviceIdHash, either
 * from phone identifiers or, on a background thread, from the advertising ID. Finally it loads the
 * default server entry and records the client version for the next start. Every preference helper
 * writes through getPrefs with apply, and the hex helpers convert bytes to uppercase hex and back
 * for the embedded DER data and for IDs.
 */
package app.billing;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.requests.data.PrivacyResponseData;

import app.model.UserInfo;
import app.util.TipHelper;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public class AppConfig {
    public static String appName;
    public static String packageName;
    public static int versionCode;
    public static String rulesUrl;
    public static String helpUrl;
    public static String contactUrl;
    public static String vipUrl;
    public static String betaTesterInfo;
    /**
     * Replaced in initConfig by a model/device/release/SDK/kernel description joined with slashes.
     */
    public static String osInfo = "android";
    /**
     * initConfig overwrites this from a string resource, and then again from the "gcmsid"
     * preference when that is non-empty.
     */
    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
    public static String googleClientId = "YOUR_GOOGLE_CLIENT_ID";
    public static String supportMail;
    public static String termsUrl;
    public static String privacyUrl;
    public static String cancellationUrl;
    /**
     * Either the 16-byte MD5 digest from loadDeviceIds or the 19-byte value from
     * fetchAdvertisingId; initConfig sets it to an empty array when neither is present by the time
     * loadDeviceIds returns.
     */
    public static byte[] deviceIdHash;
    /**
     * Both operator codes come from TelephonyManager in initConfig, and an empty or null value is
     * replaced by "123456".
     */
    public static String simOperator;
    public static String networkOperator;

    public static boolean enableAds = true;
    public static boolean isTestMode = false;
    public static boolean enableDebugLog = false;
    public static boolean hasWearApp;

    /**
     * The first entry that initConfig loads from the default server XML resource; it stays null if
     * that load throws.
     */
    public static UserInfo serverConfig;
    public static String sessionKey;
    public static String language;
    public static String defaultLanguage;
    public static String statusText;
    public static String countryCode;
    public static String sessionToken;
    /**
     * Filled from a resource in initConfig, falling back to "ANDROID2" when the lookup fails.
     */
    public static String clientType = "";
    public static String handleEroticFlag;
    public static String pushSenderName = null;
    public static String pendingMessage = null;
    public static String cachedSession;
    public static String cachedToken;
    public static String cachedUserId;

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; the product is computed as int and still fits.
     */
    public static long maxCacheBytes = 16 * 1024 * 1024;
    /**
     * 1024^3 = 1,073,741,824, which is below Integer.MAX_VALUE, so the int product does not
     * overflow before widening.
     */
    public static long maxStorageBytes = 1024 * 1024 * 1024;

    /**
     * True when READ_PHONE_STATE is not granted or reading the phone identifiers threw; it also
     * blocks the SIM comparison in loadDeviceIds.
     */
    public static boolean phonePermissionDenied = false;
    public static int apiVersion = 1;
    public static int minLength = 3;
    public static int maxLength = 3;
    public static int pageSize = 12;
    public static int bufferSize = 512;

    public static boolean showMainFeatureInfo = true;
    /**
     * initConfig recomputes this from the "spsii" counter.
     */
    public static boolean showPremiumSplash = true;
    public static boolean showImpressum = true;
    /**
     * When the resource lookup fails, initConfig sets this to false, not to this default.
     */
    public static boolean showGooglePlayLink = true;

    public static boolean privacyChecked;
    public static boolean privacyAccepted;
    public static PrivacyResponseData privacyData;

    /**
     * Filled by parseVersion from the package versionName and stored as "major.minor" under
     * "clientversion".
     */
    public static int versionMajor = 0;
    public static int versionMinor = 0;

    public static byte[] emptyPayload = new byte[0];

    // DER-encoded RSA public key; slot 0 (keyposition 0 in res/xml): the stand-in server's key
    // (stubs/server/stubserver.p12)
    public static final byte[][] publicKeyDer = { hexToBytes(
            "30820122300D06092A864886F70D01010105000382010F003082010A02820101009B48BC2FC7442B0B75726670B50B7E" +
            "9A3F42B81E5FB22E2347E125EB1374B59A1B62061B369EE938160786E6E2C1FF83A138FE91C6FE53E940EB89431F69A2" +
            "69E2225207287E446122ED830FC6D447A74AF7B221AE0F466163672D108DD32859F68DF9E03445A2FC11BACA0A3785FA" +
            "95032678D435406EB09F199249C1112FEC21F4A23CBEA32EE95FC7AF247D4961A8C8C08336856797CF17AC517094F843" +
            "619037638A9EAEA43EA5C04C75C8F86204BF4029FFA00EF884836D4B2DFC9B22057C67222BE093DADB47A177053ED377" +
            "3C0314ED480E3166C803CF688A96F87D04C0126D50BF4F3EC68681F2D99841A0014ADBFA6222772593E3B9450EF5A7D2" +
            "570203010001") };

    // DER-encoded X.509 certificate; slot 0: the stand-in server's self-signed certificate
    public static final byte[][] caCertDer = new byte[][] { hexToBytes(
            "308202EA308201D2A003020102020900D80D8F4C84A04494300D06092A864886F70D01010B0500301431123010060355" +
            "040313096C6F63616C686F73743020170D3236313231363030313733335A180F32313236313132323030313733335A30" +
            "1431123010060355040313096C6F63616C686F737430820122300D06092A864886F70D01010105000382010F00308201" +
            "0A02820101009B48BC2FC7442B0B75726670B50B7E9A3F42B81E5FB22E2347E125EB1374B59A1B62061B369EE9381607" +
            "86E6E2C1FF83A138FE91C6FE53E940EB89431F69A269E2225207287E446122ED830FC6D447A74AF7B221AE0F46616367" +
            "2D108DD32859F68DF9E03445A2FC11BACA0A3785FA95032678D435406EB09F199249C1112FEC21F4A23CBEA32EE95FC7" +
            "AF247D4961A8C8C08336856797CF17AC517094F843619037638A9EAEA43EA5C04C75C8F86204BF4029FFA00EF884836D" +
            "4B2DFC9B22057C67222BE093DADB47A177053ED3773C0314ED480E3166C803CF688A96F87D04C0126D50BF4F3EC68681" +
            "F2D99841A0014ADBFA6222772593E3B9450EF5A7D2570203010001A33D303B301D0603551D0E04160414B9E75AA49F33" +
            "3D2D6999FA6BAC01750C4ED8A105301A0603551D110413301182096C6F63616C686F737487047F000001300D06092A86" +
            "4886F70D01010B050003820101000D47F5110273C064AFDD8D7791AC4441974317FD2859B2B7275B0E5A3BC2B5962B4B" +
            "EF5DC552A40831622636548C10E34FFEF9BA5420A25D45F184643C21DA53A91DEB5E4A75D8F2D941BBEDBECDF6C85DFC" +
            "B190B8970A6213509E31CAC4103A380A56484D721AD9BF7AC915C6171D7443B7A41C2864B67D92F432BA3C7E8E92B097" +
            "B1E6D9A621F28DC54E7639AD150A59E75689F56585C3E821975BF84A3D5377572FD718923C0F151112E6FF9AB56C3C79" +
            "821FE0F026CD58E99D4F1BA106BFA54AE5B4E6070BE8DA18BDE4FDF30945F187EE26B9A760CD72143D6B37718EA5A602" +
            "3032F23BBF938E888FAC49A0218AF852DE93B8BAA7A73EAF3D5667002EF5") };

    /**
     * Turns each pair of characters into one byte, high nibble first: "7F" gives 7<<4 + 15 = 127,
     * and "D8" gives 13*16 + 8 = 216, which the cast stores as -40. The string must have even
     * length, otherwise charAt(i + 1) goes past the end and throws
     * StringIndexOutOfBoundsException. Upper and lower case digits are both accepted.
     */
    public static byte[] hexToBytes( String str ) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2)
        {
            byte value = (byte)
                    ((hexDigitValue(str.charAt(i)) << 4) + hexDigitValue(str.charAt(i + 1)));
            bytes[i / 2] = value;
        }
        return bytes;
    }

    private static int hexDigitValue(char hex) {
        // Character.digit returns -1 for any character that is not a base-16 digit, so those
        // characters are rejected here.
        int val = Character.digit(hex, 16);
        if ((val < 0) || (val > 16)) {
            // sneakyThrow throws on its own, so this throw statement never runs; it only marks the
            // branch as ending. Callers therefore get a checked Exception that is not declared.
            throw sneakyThrow(new Exception(hex + " is not a hex digit between 0 and F"));
        }
        return val;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Exception instance
        // propagates without a throws clause.
        throw (T) thrown;
    }

    /**
     * Produces two uppercase characters per byte, so the output is twice the input length and an
     * empty array gives "". A negative byte is first shifted into 0..255: -40 becomes 216, which
     * splits into 216/16 = 13 and 216%16 = 8, giving "D8".
     */
    public static String toHex(byte[] bytes) {
        char hex[] = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int val = bytes[i];

            if (val < 0) {
                val = 256 + val;
            }

            hex[i * 2] = hexChar(val / 16);
            hex[(i * 2) + 1] = hexChar(val % 16);
        }
        return new String(hex);
    }

    /**
     * Maps 0..15 to '0'-'9' and 'A'-'F'. toHex only ever passes values in that range; any other
     * value dumps the stack and yields a space.
     */
    private static char hexChar(int val) {
        if (val == 0) {
            return '0';
        } else if (val == 1) {
            return '1';
        } else if (val == 2) {
            return '2';
        } else if (val == 3) {
            return '3';
        } else if (val == 4) {
            return '4';
        } else if (val == 5) {
            return '5';
        } else if (val == 6) {
            return '6';
        } else if (val == 7) {
            return '7';
        } else if (val == 8) {
            return '8';
        } else if (val == 9) {
            return '9';
        } else if (val == 10) {
            return 'A';
        } else if (val == 11) {
            return 'B';
        } else if (val == 12) {
            return 'C';
        } else if (val == 13) {
            return 'D';
        } else if (val == 14) {
            return 'E';
        } else if (val == 15) {
            return 'F';
        }
        Thread.dumpStack();
        return ' ';
    }

    public static byte[] encryptedKey;
    public static boolean fromBackground;
    public static boolean isLoggedIn;

    public static int failureCount = 0;
    public static int retryCount;
    public static int retryDelay = 0;
    /**
     * retryCount counts against this limit; resetRetry sets retryCount back to 0 at the end of
     * initConfig.
     */
    public static int maxRetries = 7;

    public static boolean showLastFlipText;
    public static boolean hasNotifications;
    public static boolean hasShownIntro;
    public static boolean hasSeenTutorial;
    public static int unreadCount;
    public static int launchCount;

    public static String faqUrl;
    public static String lastMessage;
    public static String lastNotice;
    public static String lastStatus;
    public static String lastError;
    public static String pendingPushText;
    public static String pendingLabel;
    public static String deviceToken;
    public static int pageCount;
    public static boolean isDebug;
    public static boolean flagUnused;
    public static boolean connectionFlag;
    public static int connectionCounter;
    public static int connectionSubCounter;
    public static int freePrivatePictures = 0;
    // Set when an activity pauses and cleared on resume: the time the app went to the background.
    public static long pausedAtMillis;
    public static long backgroundTimeoutAt;
    /**
     * The 10L makes the product long: 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static long MAX_IMAGE_UPLOAD_SIZE_IN_BYTE = 10L * 1024 * 1024;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    public static long MAX_VIDEO_UPLOAD_SIZE_IN_BYTE = 100L * 1024 * 1024;
    public static String QUATSCHB_BANNER = "YOUR_BANNER_AD_UNIT_ID";
    public static boolean initialized = false;
    public static String latestVersionName;
    public static String appVersionLabel;

    /**
     * Maps a feature key to its state. isFeatureOn tests for 1 and isFeatureLimited tests for 2,
     * and keys never set read as 1.
     */
    private static SparseIntArray featureStates = new SparseIntArray(3);

    /**
     * Splits a version name at its first two dots. "2.18.3" gives 2 and 18, "3.7" gives 3 and 7,
     * and "5" gives 5 and 0. Null resets both to 0. On a parse error it logs and keeps whatever
     * was already assigned, so "2.x" sets major to 2 and leaves minor at its previous value.
     */
    private static void parseVersion(String ver) {
        if (ver == null) {
            versionMajor = 0;
            versionMinor = 0;
            return;
        }
        try {
            int pos = ver.indexOf(".");
            if (pos == -1 ) {
                versionMajor = Integer.parseInt(ver);
                versionMinor = 0;
            } else {
                versionMajor = Integer.parseInt(ver.substring(0, pos));
                int prev = pos;
                pos = ver.indexOf(".", pos + 1);
                if (pos != -1 ) {
                    versionMinor = Integer.parseInt(ver.substring(prev+1, pos));
                } else {
                    versionMinor = Integer.parseInt(ver.substring(prev+1, ver.length()));
                }
            }
        } catch (Exception e) {
            Logger.logError("createMAJMIN " + e.toString(), e);
        }
    }

    public static void fetchAdvertisingId() {
        // The advertising ID lookup runs on a separate thread named "adid", so deviceIdHash can be
        // set after initConfig has returned.
        new Thread("adid") {
            @Override
            public void run() {
                super.run();
                String advertisingId = "";
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(QuatschaApp.getAppContext());
                    advertisingId = idInfo.getId();
                } catch (Exception e) {
                    Logger.logError("AdvertisingIdClient", e);
                    e.printStackTrace();
                } catch (Error e) {
                    // ignore
                }
                // With no advertising ID, deviceIdHash keeps its current value, which initConfig
                // has already made an empty array.
                if (advertisingId != null && advertisingId.length() > 0) {
                    try {
                        // MD5 is computed over fixed separator strings interleaved with the
                        // advertising ID, the model and the device name, so the same device and ID
                        // always give the same digest.
                        MessageDigest msgDigest = MessageDigest.getInstance("MD5");
                        msgDigest.update("rtghj".getBytes());
                        msgDigest.update((""+advertisingId).getBytes());
                        msgDigest.update("yxdfg".getBytes());
                        msgDigest.update((""+Build.MODEL).getBytes());
                        msgDigest.update("qwefg".getBytes());
                        msgDigest.update((""+Build.DEVICE).getBytes());
                        // The 16-byte digest becomes 32 hex characters. The six-character prefix
                        // adds 3 bytes, so this value is 19 bytes long, unlike the 16-byte
                        // telephony hash.
                        deviceIdHash = hexToBytes("ABCDEF" + toHex(msgDigest.digest()));
                    } catch (Exception e) {
                        Logger.logError("", e);
                    }
                }
            }
        }.start();
    }

    /**
     * These pref setters all use apply, which commits to memory at once and writes to disk
     * asynchronously, so a later getPrefs read sees the value immediately.
     */
    public static void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setLongPref(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void removePref(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Reads the IMEI and subscriber ID when the phone-state permission allows it, uses the
     * subscriber ID to detect a changed SIM, and builds deviceIdHash from the identifiers. When no
     * device ID is available it falls back to fetchAdvertisingId.
     */
    public static void loadDeviceIds(TelephonyManager manager) {
        String deviceId = "";
        String simNumber = "";

        if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Any exception while reading the identifiers is treated the same as a missing
            // permission, and the values stay empty.
            try {
                deviceId = manager.getDeviceId();
                simNumber = manager.getSubscriberId();
                phonePermissionDenied = false;
            } catch (Exception e) {
                phonePermissionDenied = true;
            }
        } else {
            phonePermissionDenied = true;
        }

        // reset account if another sim-card is used
        SharedPreferences prefs = getPrefs();
        String sim1 = prefs.getString("simnumber", "");
        // getSubscriberId can return null, for example with no SIM; it becomes "" so that the
        // comparison and the stored value stay non-null.
        if (simNumber == null) {
            simNumber = "";
        }
        // A stored SIM that differs from the current one wipes the account. Without the permission
        // the current value is unknown, so neither the comparison nor the store takes place.
        if (!phonePermissionDenied) {
            // On the first run the stored value is "", so a present SIM also triggers resetAccount
            // then. If both values are "", nothing is reset.
            if (!sim1.equals(simNumber)) {
                resetAccount();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("simnumber", simNumber);
            editor.apply();
        }

        // With the permission missing, deviceId stays "", so this check sends control to the
        // advertising ID route.
        if (deviceId != null && deviceId.length() > 0) {
            try {
                MessageDigest msgDigest = MessageDigest.getInstance("MD5");
                msgDigest.update("sdfsdfdsfdf".getBytes());
                msgDigest.update((""+deviceId).getBytes());
                msgDigest.update("sdffdgfd".getBytes());
                msgDigest.update((""+simNumber).getBytes());
                msgDigest.update("ertwefg".getBytes());
                msgDigest.update((""+Build.MODEL).getBytes());
                msgDigest.update("rtsdfgdfg".getBytes());
                msgDigest.update((""+Build.DEVICE).getBytes());
                // Produces a 16-byte MD5 digest of the separators, device ID, subscriber ID, model
                // and device name.
                deviceIdHash = msgDigest.digest();
            } catch (Exception e) {
                Logger.logError("", e);
            }
        } else {
            fetchAdvertisingId();
        }
    }

    /**
     * Wipes local account state: chat connection data, every stored server user, the server cache,
     * the installation ID and the "ir" flag. It also clears the init-sent mark, so the next
     * getInstallationId call creates a fresh ID.
     */
    public static void resetAccount() {
        QuatschaApp.getChatConnection().clearAll();
        // the stored accounts (Welcome's "Signed in as") go with it
        for (at.meldalin.quatscha.entities.Member member : QuatschaApp.getChatConnection().getServerUsers(0)) {
            QuatschaApp.getChatConnection().deleteServerUser(member);
        }
        ServerCache.getInstance().reset();
        SharedPreferences.Editor editor = getPrefs().edit();
        // Putting null for a key through SharedPreferences.Editor removes that key.
        editor.putString("Installation_Id", null);
        editor.putBoolean("ir", false);
        editor.apply();
        SessionManager.getInstance().setInitSent(false);
    }

    public static void setFeatureState(int key, int state) {
        featureStates.put(key, state);
    }

    public static boolean isFeatureOn(int key) {
        return getFeatureState(key) == 1;
    }

    public static boolean isFeatureLimited(int key) {
        return getFeatureState(key) == 2;
    }

    public static int getFeatureState(int key) {
        // -1 serves as the absent marker, so explicitly storing -1 also reads back as 1 (on).
        int state = featureStates.get(key, -1);
        if (state == -1) {
            state = 1; // fallback on
        }
        return state;
    }

    /**
     * Creates the ID once and keeps it in preferences. Later calls return the stored value until
     * resetAccount removes it. deviceIdHash must be non-null here, which initConfig ensures.
     */
    public static String getInstallationId() {
        String id = getPrefs().getString("Installation_Id", null);
        if (id == null || id.length() == 0) {
            // The seed mixes the device hash, the current time and a random UUID.
            String seed = toHex(deviceIdHash) + System.currentTimeMillis() + UUID.randomUUID().toString();
            SecureRandom number = new SecureRandom(seed.getBytes());
            // 16 random bytes become a 32-character uppercase hex string.
            byte[] values = new byte[16];
            number.nextBytes(values);
            id = toHex(values);
            setStringPref("Installation_Id", id);
        }
        return id;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    /**
     * Every preference helper in this class reads and writes the default SharedPreferences of the
     * application context.
     */
    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
    }

    /**
     * A stored "pref_language" takes priority. Otherwise the resource default language is adopted
     * and saved. Without either, the language field takes the system locale's language and the
     * resource configuration is left alone.
     */
    public static void applyLanguage() {
        Locale locIn = Locale.getDefault();

        SharedPreferences prefs = getPrefs();
        String targetLang = prefs.getString("pref_language", null);

        // MIGRATION: set language if not set yet
        if (targetLang == null && defaultLanguage != null && defaultLanguage.length() > 0) {
            targetLang = defaultLanguage;
            setStringPref("pref_language", targetLang);
        }

        if (targetLang != null && targetLang.length() > 0) {
            setLanguage(targetLang);
            Locale locOut= new Locale(targetLang);
            Locale.setDefault(locOut);
            Configuration config =  QuatschaApp.getAppContext().getResources().getConfiguration();
            // The resource configuration is updated only when its locale differs from the target,
            // so repeated calls with the same language do not touch it.
            if (!config.locale.equals(locOut))
            {
                config.locale = locOut;
                QuatschaApp.getAppContext().getResources().updateConfiguration(config, null);
            }
        } else {
        	setLanguage(locIn.getLanguage());
        }
        locIn.getCountry();
    }

    /**
     * The order matters. defaultLanguage must be read before applyLanguage, deviceIdHash must be
     * set before anything calls getInstallationId, and the stored "clientversion" must be read
     * before it is overwritten with the current version.
     */
    public static void initConfig() {
        PackageManager pManager = QuatschaApp.getAppContext().getPackageManager();
        try {
            PackageInfo pinfo = pManager.getPackageInfo(QuatschaApp.getAppContext().getPackageName(), 0);
            packageName = pinfo.packageName;
            versionCode = pinfo.versionCode;
            // A missing package leaves the version fields and packageName unchanged, because only
            // the stack trace is printed.
            parseVersion(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        osInfo = Build.MODEL + "/" + Build.DEVICE + " / Android / RELEASE:" + Build.VERSION.RELEASE + " / SDK:"
                + Build.VERSION.SDK_INT + " / kernel: " + System.getProperty("os.version", "empty");

        Resources resources = QuatschaApp.getAppContext().getResources();

        try {
            gcmSenderId = resources.getString( R.string.configuration_gcmsender );
        } catch (Exception e) {
            gcmSenderId = "YOUR_GCM_SENDER_ID";
            Logger.logError("", e);
        }
        String override = getPrefs().getString("gcmsid", null);
        if (!TextUtils.isEmpty(override)) {
            gcmSenderId = override;
        }

        try {
            googleClientId = resources.getString( R.string.configuration_googleclientid );
        } catch (Exception e) {
            Logger.logError("", e);
        }

        try {
            // hasWearApp is true only if the package named here is installed; a
            // NameNotFoundException from getPackageInfo means it is absent.
            pManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
            hasWearApp = true;
        } catch (Exception e) {
            hasWearApp = false;
        }

        try {
            clientType = resources.getString(R.string.configuration_clienttype);
            Logger.logInfo("current clienttype: "+clientType);
        } catch (Exception e) {
            clientType = "ANDROID2";
            Logger.logError("", e);
        }

        try {
            defaultLanguage = resources.getString(R.string.configuration_defaultlang);
        } catch (Exception e) {
            defaultLanguage = "";
            Logger.logError("", e);
        }

        try {
            enableDebugLog = false;
        } catch (Exception e) {
            enableDebugLog = false;
        }

        try {
            showImpressum = resources.getBoolean(R.bool.configuration_showImpressum);
        } catch (Exception e) {
            showImpressum = true;
        }

        try {
            showGooglePlayLink = resources.getBoolean(R.bool.configuration_showGooglePlayLink);
        } catch (Exception e) {
            showGooglePlayLink = false;
        }

        try {
            termsUrl = resources.getString(R.string.configuration_agbURL);
        } catch (Exception e) {
            termsUrl = "http://app.example/agb";
        }

        try {
            privacyUrl = resources.getString(R.string.configuration_privacyURL);
        } catch (Exception e) {
            privacyUrl = "http://app.example/privacy";
        }

        try {
            cancellationUrl = resources.getString(R.string.configuration_cancellationURL);
        } catch (Exception e) {
            cancellationUrl = "https://app.example/agb/#Widerruf";
        }

        try {
            supportMail = resources.getString(R.string.configuration_support_mail);
        } catch (Exception e) {
            supportMail = "chat-support@app.example";
        }

        try {
            appName = resources.getString(R.string.app_name);
        } catch (Exception e) {
            appName = "Android App";
        }

        try {
            handleEroticFlag = resources.getString(R.string.configuration_handleeroticflag);
        } catch (Exception e) {
            handleEroticFlag = "";
        }

        showMainFeatureInfo = getPrefs().getBoolean("smfi", true);
        // "spsii" is read as a counter: with stored values 0, 1 or 2 (or a missing key, read as 0)
        // the splash shows, and from 3 on it does not.
        showPremiumSplash = getPrefs().getInt("spsii", 0) <= 2;

        applyLanguage();

        TelephonyManager manager = (TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // If loadDeviceIds leaves deviceIdHash null, the fallback below makes it an empty array. A
        // pending advertising-ID thread may replace it later.
        loadDeviceIds(manager);
        if (deviceIdHash == null) {
            deviceIdHash = new byte[0];
            Logger.logInfo("deviceID is empty");
        }

        networkOperator = manager.getNetworkOperator();
        simOperator = manager.getSimOperator();
        if (simOperator == null || simOperator.length() == 0) {
            simOperator = "123456";
        }
        if (networkOperator == null || networkOperator.length() == 0) {
            networkOperator = "123456";
        }

        try {
            // Load the default server entry from xml
            UserInfo si = ServerActions.loadServers("", R.xml.defaultserver, false).get(0);
            serverConfig = si;
            if (serverConfig != null) {
                String mood = serverConfig.mood;
            }
        } catch (Exception e1) {
            Logger.logError("", e1);
        }

        // migrate old version
        String oldVersion = getPrefs().getString("clientversion", null);
        // The stored "clientversion" has the form "major.minor", as written at the end of this
        // method.
        int oldMajor = 0;
        int oldMinor = 0;
        if (oldVersion != null) {
            try {
                int p = oldVersion.indexOf(".");
                // With no dot, indexOf gives -1 and substring(0, -1) throws, so both values stay 0
                // and the install counts as older than 2.18.
                oldMajor = Integer.parseInt(oldVersion.substring(0, p));
                oldMinor = Integer.parseInt(oldVersion.substring(p+1, oldVersion.length()));
            } catch (Exception e) {
                Logger.logError("Decode oldVersion='"+oldVersion+"', " + e.toString(), e);
            }
        }
        // "2.17" gives 2 and 17 and enters this branch, while "2.18" or "3.0" skip it. A missing
        // value gives 0 and 0, and then the existing installation ID decides.
        if ((oldMajor < 2) || (oldMajor == 2 && oldMinor < 18)) {
            // An existing installation ID with an older or missing client version means the
            // install predates 2.18, so the "ir" flag is set.
            if (getPrefs().getString("Installation_Id", null) != null) {
                // installed below 2.18
                Logger.logInfo("Migrate oldVersion='"+oldVersion+"'");
                markMigrated();
            } else {
                Logger.logInfo("Do not migrate oldVersion='" + oldVersion + "'");
            }
        } else {
            Logger.logInfo("Do not migrate oldVersion='"+oldVersion+"'");
        }
        // Records the current major.minor, so the next start compares against this version.
        setStringPref("clientversion", ""+versionMajor+"."+versionMinor);

        // When nothing is stored, the tip mask defaults to all 32 low bits set.
        TipHelper.setTipMask(getPrefs().getLong("quatschapref_tipmask", 0xffffffffL));

        resetRetry();
    }

    public static void resetRetry() {
        retryCount = 0;
    }

    /**
     * True when the current SIM operator code appears as a substring of the configured network
     * list. If the resource is missing, the list is "" and only an empty operator code would
     * match, which initConfig never leaves in place.
     */
    public static boolean isMobileNetworkAllowed() {
        String allowedMsisdn = "";
        try {
            allowedMsisdn = QuatschaApp.getAppContext().getResources().getString(R.string.configuration_msisdnNetworks);
        } catch (Exception e) {
            Logger.logError("", e);
        }
        return allowedMsisdn.contains(simOperator);
    }

    /**
     * The flag is set by markMigrated during initConfig and cleared by resetAccount.
     */
    public static boolean isIrFlagSet() {
        return getPrefs().getBoolean("ir", false);
    }

    public static void markMigrated() {
        setBooleanPref("ir", true);
    }

    /**
     * Defaults to showing the menu when the preference has never been written.
     */
    public static boolean shouldShowMenu() {
        return getPrefs().getBoolean("quatschapref_showmenu", true);
    }

    public static void setShowMenu(boolean showMenu) {
        setBooleanPref("quatschapref_showmenu", showMenu);
    }

    /**
     * Stores the value and notifies the backup service of the change.
     */
    public static void saveAndBackup(int value, Context context) {
        // The value is stored under "lome", and dataChanged then asks the Android backup service
        // to schedule a backup of this app's data.
        setIntPref("lome", value);
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
        Logger.logInfo("ChatBackupAgent save " + value);
    }
}
