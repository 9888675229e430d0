package app.model;

import java.io.IOException;

import app.billing.AppConfig;
import app.billing.BillingInfoStore;
import app.billing.BillingManager;
import app.billing.SessionManager;
import app.request.ResultSaveRequest;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import network.NetIOManager;
import stream.DataStream;

/**
 * The billing info the server sends (ResultSaveRequest 15209: slot 0 is the signed-in user's own,
 * SessionManager.connectionState; a user id is the info for a gift to that user, kept in
 * BillingInfoStore), and the static billing, premium and freemium checks that read the own info.
 * Every answer comes from the server: without its info nothing is enabled, restricted or allowed,
 * and premium is the server's highlighted flag of the own profile.
 * <p>
 * Wire layout, as read by readFrom: bool enabled, bool choiceRequired, bool endAboAllowed,
 * bool giftAllowed, bool freemium, str title, str value, str description, str additionalDescription,
 * str hint, int n, n x int restricted feature id, int m, m x BillingOption.
 */
public class BillingHelper {

    /**
     * Billing is required now: the paywall and the billing checks are on.
     */
    public boolean enabled;
    public boolean choiceRequired;
    public boolean endAboAllowed;
    public boolean giftAllowed;
    public boolean freemium;
    public String title;
    public String value;
    public String description;
    public String additionalDescription;
    public String hint;
    public int[] restrictedFeatures;
    public BillingOption[] options;

    /**
     * The screen title; for a gift a "%s" in it is replaced by the recipient's name.
     */
    public String buildTitle(boolean gift, String userName) {
        if (gift && title != null && userName != null) {
            return title.replace("%s", userName);
        }
        return title;
    }

    public static BillingHelper readFrom(DataStream in) throws IOException {
        BillingHelper info = new BillingHelper();
        info.enabled = in.readBoolean();
        info.choiceRequired = in.readBoolean();
        info.endAboAllowed = in.readBoolean();
        info.giftAllowed = in.readBoolean();
        info.freemium = in.readBoolean();
        info.title = in.readString();
        info.value = in.readString();
        info.description = in.readString();
        info.additionalDescription = in.readString();
        info.hint = in.readString();
        int count = in.readInt();
        info.restrictedFeatures = new int[Math.max(count, 0)];
        for (int i = 0; i < info.restrictedFeatures.length; i++) {
            info.restrictedFeatures[i] = in.readInt();
        }
        count = in.readInt();
        info.options = new BillingOption[Math.max(count, 0)];
        for (int i = 0; i < info.options.length; i++) {
            info.options[i] = BillingOption.readFrom(in);
        }
        return info;
    }

    private static BillingHelper own() {
        return SessionManager.getInstance().connectionState;
    }

    /**
     * Asks the server for the own billing info again; the reply replaces connectionState and posts
     * a BillingEvent.
     */
    public static void refresh() {
        refresh(false);
    }

    /**
     * With reset, the stored gift infos are dropped too, so they are asked for again.
     */
    public static void refresh(boolean reset) {
        if (reset) {
            BillingInfoStore.clear();
        }
        NetIOManager connection = QuatschaApp.getConnectionManager();
        if (connection != null) {
            connection.sendRequest(new ResultSaveRequest(0, null, null));
        }
    }

    /**
     * The billing state changed on the server (e.g. a credit news): everything is asked for again.
     */
    public static void resetState() {
        refresh(true);
    }

    /**
     * Sends the purchases that are still open in the store or were not yet taken by the server.
     */
    public static void refreshPurchases() {
        BillingManager.getInstance().sendOpenPurchases(QuatschaApp.getAppContext());
    }

    /**
     * The server has taken the stored purchase.
     */
    public static void clearPurchases() {
        MarketPurchase.clearStoredPurchase();
    }

    /**
     * Kept under "billalt": the user asked for another billing type than the mobile provider.
     */
    public static void setLoadAlternative(boolean value) {
        AppConfig.setBooleanPref("billalt", value);
        refresh(true);
    }

    public static boolean isPremium() {
        Profile user = SessionManager.getInstance().getUser();
        return user != null && user.isHighlighted();
    }

    public static boolean isBillingEnabled() {
        BillingHelper info = own();
        return info != null && info.enabled;
    }

    /**
     * Actions on screens the paywall leaves open (home) go to the upgrade screen instead.
     */
    public static boolean needsBillingCheck() {
        return isBillingEnabled();
    }

    public static boolean isBillingSupported() {
        return own() != null;
    }

    public static boolean isFreemiumEnabled() {
        BillingHelper info = own();
        return info != null && info.freemium;
    }

    public static boolean isFeatureRestricted(int featureId) {
        BillingHelper info = own();
        if (info == null || info.restrictedFeatures == null) {
            return false;
        }
        for (int restricted : info.restrictedFeatures) {
            if (restricted == featureId) {
                return true;
            }
        }
        return false;
    }

    public static boolean canGiftMembership() {
        BillingHelper info = own();
        return info != null && info.giftAllowed;
    }
}
