/*
 * Reports store purchases to the server. sendOpenPurchases first resends a stored MarketPurchase
 * if there is one. Otherwise it builds an InAppBillingHelper, runs setup, queries the inventory,
 * and passes the result to inventoryListener. That listener consumes the first "inapp" purchase,
 * with consumeListener saving and reporting it, and reports "subs" purchases without consuming
 * them. The shared pendingRequest flag makes sendOpenPurchases return early while a run is in
 * progress. It is cleared on setup or inventory failure, when no consume starts, when a consume
 * fails, and when a ProfileSaveRequest reply reaches onResult. onResult also handles TokenRequest
 * replies from the SMS payment path that onSmsReceived starts.
 */
package app.billing;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.model.BillingHelper;
import app.model.MarketPurchase;
import app.model.PurchaseState;
import app.playbilling.InAppBillingHelper;
import app.playbilling.InAppInventory;
import app.playbilling.InAppPurchase;
import app.playbilling.InAppResult;
import app.request.ProfileSaveRequest;
import app.request.TokenRequest;
import network.ResponseEvent;
import network.ResultCallback;

public class BillingManager implements ResultCallback {

    /**
     * Built on the first getInstance call. resetInstance drops it, so the next call builds a fresh
     * object with pendingRequest false and no helper.
     */
    private static BillingManager instance = null;

    public boolean purchaseSent = false;
    public boolean notified = false;

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        if (instance == null)
            instance = new BillingManager();
        return instance;
    }

    /**
     * Helper for the run in progress. It is replaced in sendOpenPurchases and set to null by
     * disposeHelper once a run no longer needs it.
     */
    private InAppBillingHelper helper;

    /**
     * Checked first in sendOpenPurchases, so a second call during a run does nothing.
     */
    private boolean pendingRequest = false;

    private InAppBillingHelper.ConsumeFinishedListener consumeListener = new InAppBillingHelper.ConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(InAppPurchase purchase, InAppResult result) {
            if (result.isSuccess()) {
                Logger.logInfo("consume success ");
                QuatschaApp.trackEvent("billing", "marketConsumeOK_billingsvc", "", 0L);
                // Stays -1 when the developer payload is missing or is not an integer. parseInt
                // throws in those cases, and the empty catch lets the record be built anyway.
                int giftBillingUserId = -1;
                try {
                    Logger.logInfo("payload " + purchase.getDeveloperPayload());
                    giftBillingUserId = Integer.parseInt(purchase.getDeveloperPayload());
                    Logger.logInfo("got payload giftbillinguserid " + giftBillingUserId);
                } catch (Exception ex) {

                }
                MarketPurchase record = new MarketPurchase(purchase.getOrderId(), purchase.getSku(), result.getMessage(), purchase.getPurchaseTime(), purchase.getToken(), purchase.getSignature(), giftBillingUserId);
                // The consumed item is no longer listed by the store, so the report is kept
                // until the server has taken it.
                record.save();
                Logger.logException("send MarketBillingR 3 " + record.state, null);
                // Passing BillingManager.this routes the server reply to onResult, which clears
                // pendingRequest and disposes the helper.
                QuatschaApp.getConnectionManager().sendRequest(new ProfileSaveRequest(-1, record, QuatschaApp.getAppContext().getPackageName(), BillingManager.this, 1234));
                // Keeps the guard set until the reply arrives, because the saved record has not
                // been taken by the server yet.
                pendingRequest = true;
            } else {
                pendingRequest = false;
                Logger.logInfo("consume error " + result.getMessage());
                QuatschaApp.trackEvent("billing", "marketConsumeError_billingsvc", "", 0L);
            }
            // Runs after both outcomes, because consuming is the last step that needs the store
            // connection; the server report does not.
            disposeHelper();
        }
    };

    /**
     * Any error from dispose is logged rather than thrown, so helper always ends up null. Calling
     * this with no helper does nothing.
     */
    private void disposeHelper() {
        try {
            if (helper != null)
                helper.dispose();
        } catch (Exception ex) {
            Logger.logError("", ex);
        }
        helper = null;
    }

    private InAppBillingHelper.InventoryListener inventoryListener = new InAppBillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(InAppResult result, InAppInventory inv) {
            // A failed inventory query ends the run: the guard is freed and the helper released.
            if (result.isFailure()) {
                pendingRequest = false;
                disposeHelper();
            } else {
                Logger.logInfo("Try to consume open purchases");
                boolean sentConsumed = false;
                // At most one "inapp" purchase is consumed per run, because the loop breaks once
                // consumeAsync has started. Each "subs" purchase met before that point is reported
                // on its own.
                for (String productId : inv.getAllSkus()) {
                    if (TextUtils.isEmpty(productId)) {
                        continue;
                    }
                    Logger.logInfo("check productid " + productId);
                    InAppPurchase purchase = inv.getPurchase(productId);
                    if (purchase == null) {
                        continue;
                    }
                    Logger.logInfo("got purchase " + purchase.getItemType());
                    if (purchase.getItemType().equals("inapp")) {
                        sentConsumed = true;
                        Logger.logInfo("consume " + productId);
                        Logger.logException("mGotInventoryListener 2 start consume", null);
                        try {
                            // The result comes back in consumeListener, which saves the record,
                            // reports it and disposes the helper.
                            helper.consumeAsync(purchase, consumeListener);
                        } catch (InAppBillingHelper.AsyncInProgressException e) {
                            Logger.logError("bsasync", e);
                            return;
                        }
                        break;
                    } else if (purchase.getItemType().equals("subs")) {
                        Logger.logInfo("send subscr " + productId);
                        // Subscriptions are not consumed, so no developer payload is parsed and
                        // the gift user id is -1.
                        MarketPurchase record = new MarketPurchase(purchase.getOrderId(), purchase.getSku(), result.getMessage(), purchase.getPurchaseTime(), purchase.getToken(), purchase.getSignature(), -1);
                        Logger.logException("send MarketBillingR 4 " + record.state, null);
                        QuatschaApp.getConnectionManager().sendRequest(new ProfileSaveRequest(-1, record, QuatschaApp.getAppContext().getPackageName(), BillingManager.this, 1234));
                        pendingRequest = true;
                    }
                }
                // No consume was started, so the store connection is not needed any more. The
                // guard is cleared and the helper released here.
                if (!sentConsumed) {
                    pendingRequest = false;
                    disposeHelper();
                }
            }
        }
    };

    public static void resetInstance() {
        instance = null;
    }

    @Override
    public void onResult(ResponseEvent response) {
        // ProfileSaveRequest replies end a purchase report from any of the three senders above.
        if (response.getRequest() instanceof ProfileSaveRequest) {
            pendingRequest = false;
            disposeHelper();
            Logger.logInfo("Billing response: " + response.getResponseCode());
            if (response.getData() instanceof MarketPurchase
                    && response.getData() != null) {
                if (!response.isFailed()) {
                    MarketPurchase record = (MarketPurchase) response.getData();
                    // The record's state is kept as an int, so it is compared with PurchaseState
                    // ordinals. Only a successful PURCHASED reply leads to
                    // BillingHelper.clearPurchases.
                    if (record.state == PurchaseState.PURCHASED.ordinal()) {
                        try {
                            BillingHelper.clearPurchases();
                        } catch (Exception ex) {
                            Logger.logError("", ex);
                        }
                    } else if (record.state == PurchaseState.CANCELED.ordinal()
                            || record.state == PurchaseState.REFUNDED.ordinal()) {
                    }
                }
            }
        } else if (response.getRequest() instanceof TokenRequest) {
            Logger.logInfo("Neoline PSMS: ChooseBillingResponse received. response code=" + response.getResponseCode());
            // Only response codes 100 and 141 lead to clearing purchases and showing the
            // billing_success toast. Any other code is only logged.
            if (response.getResponseCode() == 100
                    || response.getResponseCode() == 141) {
                try {
                    BillingHelper.clearPurchases();
                    Logger.logInfo("Neoline PSMS: GetMyAccountInfoRequest sent. GetMyAccountInfoRequest-Result: ");
                } catch (Exception ex) {
                    Logger.logError("", ex);
                }
                try {
                    // A failure to show the toast is ignored, so it cannot affect the purchase
                    // handling above.
                    Toast.makeText(QuatschaApp.getAppContext(),R.string.billing_success,Toast.LENGTH_LONG).show();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Does something only when the neoline_paymentopen preference is true. It clears the flag
     * before sending, so a later SMS does not send a second TokenRequest. The request is built
     * from the stored index, text and method, with defaults 0, empty and 5.
     */
    public void onSmsReceived(String sms) {
        Logger.logInfo("Received SMS, PaymentOpen: " + AppConfig.getPrefs().getBoolean("neoline_paymentopen", false));
        if (AppConfig.getPrefs().getBoolean("neoline_paymentopen", false)) {
            AppConfig.setBooleanPref("neoline_paymentopen", false);
            QuatschaApp.getConnectionManager().sendRequest(new TokenRequest(AppConfig.getPrefs().getInt("neoline_lastindex", 0), AppConfig.getPrefs().getString("neoline_lastbillingtext", ""), AppConfig.getPrefs().getInt("neoline_lastmethod", 5), sms, -1, this, null));
        }
    }

    public void sendOpenPurchases(Context context) {
        Logger.logInfo("trySendOpenPurchases");

        // A run or a server report is still in progress, so nothing new is started.
        if (pendingRequest)
            return;

        // A saved report takes priority: it is resent, and the store is not queried in this run.
        if (MarketPurchase.hasStoredPurchase()) {
            QuatschaApp.trackEvent("billing", "oldPurchaseItemDataExists_svc", "", 0L);
            MarketPurchase rec = MarketPurchase.loadStoredPurchase();
            Logger.logException("send MarketBillingR 2 " + rec.state, null);
            QuatschaApp.getConnectionManager().sendRequest(new ProfileSaveRequest(-1, rec, QuatschaApp.getAppContext().getPackageName(), this, 1234));
            pendingRequest = true;
            return;
        }

        String key = AppConfig.getPrefs().getString("lk", "");
        // Releases a helper left over from an earlier run before it is replaced.
        if (helper != null)
            disposeHelper();

        helper = new InAppBillingHelper(context, key);
        helper.enableDebugLogging(AppConfig.initialized);
        // Set before startSetup, so a call that arrives during the asynchronous setup returns
        // early.
        pendingRequest = true;
        helper.startSetup(new InAppBillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(InAppResult result) {
                try {
                    if (!result.isSuccess()) {
                        Logger.logInfo("IN APP BILLING IS NOT SUPPORTED");
                        QuatschaApp.trackEvent("billingsvc", "nobillingv3support", "", 0L);

                        try {
                            QuatschaApp.trackEvent("billingsvc", "nobillingv3support Reason: " + result.getMessage() + " " + result.getResponse(), "", 0L);
                        } catch (Exception ex) {
                            Logger.logError("", ex);
                        }
                        // The flow ends here, so the guard is freed for a later call.
                        pendingRequest = false;
                        disposeHelper();
                    } else {
                        // Setup worked, so the flow goes on in inventoryListener.
                        helper.queryInventoryAsync(inventoryListener);
                    }
                } catch (Exception e) {
                    Logger.logError("oniabsetup", e);
                }
            }
        }, null);
    }

}
