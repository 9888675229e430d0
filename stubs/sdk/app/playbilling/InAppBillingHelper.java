// Stand-in for the Play in-app billing v3 helper (IabHelper of Google's TrivialDrive sample, which the
// app carries as app.playbilling.InAppBillingHelper). There is no Google Play billing service on this
// build: setup reports billing unavailable, so nothing is bought or consumed and the user stays unpaid.
// Only a test's own call to setTestPurchase makes it act as a store holding that one purchase, and
// setTestUserCancels as a store where the user cancels the purchase; no app code calls them, and a
// purchase still has to be accepted by the server.
package app.playbilling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class InAppBillingHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Set only by tests (setTestPurchase); null in the app, which makes the store unavailable.
     */
    private static InAppPurchase testPurchase;
    /**
     * Set only by tests (setTestUserCancels): the store is there, owns nothing, and the user cancels.
     */
    private static boolean testUserCancels;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String signatureBase64;
    private boolean disposed = false;
    private boolean setupDone = false;
    private PurchaseFinishedListener purchaseListener;

    public InAppBillingHelper(Context context, String base64PublicKey) {
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Test hook: makes the store available, owning the given purchase (and selling it on the next
     * purchase flow). null turns the store off again.
     */
    public static void setTestPurchase(InAppPurchase purchase) {
        testPurchase = purchase;
    }

    /**
     * Test hook: makes the store available with nothing owned, and the user cancels every purchase
     * flow. false turns the store off again.
     */
    public static void setTestUserCancels(boolean cancels) {
        testUserCancels = cancels;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupFinishedListener listener, PurchaseFinishedListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        final InAppPurchase store = testPurchase;
        final boolean open = store != null || testUserCancels;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!open) {
                    listener.onSetupFinished(new InAppResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                } else {
                    setupDone = true;
                    listener.onSetupFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public boolean subscriptionsSupported() {
        return setupDone;
    }

    public void queryInventoryAsync(final InventoryListener listener) throws AsyncInProgressException {
        final InAppPurchase store = testPurchase;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!setupDone) {
                    listener.onInventoryLoaded(new InAppResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
                    return;
                }
                InAppInventory inventory = new InAppInventory();
                if (store != null) {
                    inventory.addPurchase(store);
                }
                listener.onInventoryLoaded(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, final String itemType, List<String> oldSkus, int requestCode, final PurchaseFinishedListener listener, String developerPayload) throws AsyncInProgressException {
        final InAppPurchase store = testPurchase;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!setupDone || store == null) {
                    listener.onPurchaseFinished(new InAppResult(setupDone ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setupDone ? "User canceled." : "Billing service unavailable on device."), null);
                    return;
                }
                listener.onPurchaseFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Success"), store);
            }
        });
    }

    public void consumeAsync(final InAppPurchase purchase, final ConsumeFinishedListener listener) throws AsyncInProgressException {
        final InAppPurchase store = testPurchase;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!setupDone || store == null) {
                    listener.onConsumeFinished(purchase, new InAppResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                listener.onConsumeFinished(purchase, new InAppResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        purchaseListener = null;
    }

    public void disposeWhenFinished() {
        dispose();
    }

    /**
     * Answers arrive on the main thread after the call returns, as from the billing service; none
     * arrives once the helper is disposed.
     */
    private void deliver(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(InAppResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(InAppResult result, InAppInventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(InAppResult result, InAppPurchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(InAppPurchase purchase, InAppResult result);
    }
}
