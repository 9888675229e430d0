package app.model;

import java.io.Serializable;

import org.json.JSONObject;

import app.billing.AppConfig;
import app.billing.Logger;

/**
 * A store purchase as it is reported to the server with a ProfileSaveRequest. state is a
 * PurchaseState ordinal or another server code (14: the consume failed). A bought purchase is kept
 * in the preferences until the server has taken it (BillingHelper.clearPurchases), so a report that
 * did not get through is sent again.
 */
public class MarketPurchase implements Serializable {

    private static final String PREF_KEY = "mpurchase";

    public int state;
    public String sku;
    public int response;
    public long time;
    public String orderId;
    public String token;
    public String signature;
    public String message;
    public int giftUserId;

    public MarketPurchase(int state, String sku, int response, long time, String orderId, String token, int giftUserId) {
        this.state = state;
        this.sku = sku;
        this.response = response;
        this.time = time;
        this.orderId = orderId;
        this.token = token;
        this.giftUserId = giftUserId;
    }

    /**
     * A consumed or owned purchase: its state is PURCHASED.
     */
    public MarketPurchase(String orderId, String sku, String message, long time, String token, String signature, int giftUserId) {
        this(PurchaseState.PURCHASED.ordinal(), sku, 0, time, orderId, token, giftUserId);
        this.message = message;
        this.signature = signature;
    }

    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("sku", sku);
            json.put("response", response);
            json.put("time", time);
            json.put("orderId", orderId);
            json.put("token", token);
            json.put("signature", signature);
            json.put("message", message);
            json.put("giftUserId", giftUserId);
            AppConfig.setStringPref(PREF_KEY, json.toString());
        } catch (Exception ex) {
            Logger.logError("savePurchase", ex);
        }
    }

    public static boolean hasStoredPurchase() {
        return AppConfig.getPrefs().getString(PREF_KEY, null) != null;
    }

    public static MarketPurchase loadStoredPurchase() {
        try {
            JSONObject json = new JSONObject(AppConfig.getPrefs().getString(PREF_KEY, null));
            MarketPurchase purchase = new MarketPurchase(json.getInt("state"), json.optString("sku", null), json.getInt("response"), json.getLong("time"), json.optString("orderId", null), json.optString("token", null), json.getInt("giftUserId"));
            purchase.signature = json.optString("signature", null);
            purchase.message = json.optString("message", null);
            return purchase;
        } catch (Exception ex) {
            Logger.logError("loadPurchase", ex);
            return null;
        }
    }

    public static void clearStoredPurchase() {
        AppConfig.removePref(PREF_KEY);
    }
}
