/*
 * Shows the payment options of one billing type passed in the launching intent and carries a
 * chosen option through one of several payment paths. Play Store options go through an
 * InAppBillingHelper set up on every resume, whose purchase, consume and inventory listeners all
 * report results to the server via sendMarketBillingRequest. SMS options and other types send one
 * TokenRequest, after which onResponse branches on the response code. Depending on that code, it
 * opens a web page, the SMS app, or URL authentication whose push or news result arrives in
 * onMessage or onNews. Shared state is billingInfo, selectedIndex, pendingRequest, progressDialog
 * and the one-shot chooseRequestSent flag, and every end path leads to openHome.
 */
package at.meldalin.quatscha.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.BillingInfoStore;
import app.billing.Logger;
import app.billing.SessionManager;
import app.dialogs.CancelBillingDialog;
import app.dialogs.ConfirmDialogFragment;
import app.model.BillingHelper;
import app.model.BillingOption;
import app.model.MarketPurchase;
import app.model.OptionItem;
import app.model.PurchaseState;
import app.playbilling.InAppBillingHelper;
import app.playbilling.InAppInventory;
import app.playbilling.InAppPurchase;
import app.playbilling.InAppResult;
import app.request.ConnectRequest;
import app.request.ProfileSaveRequest;
import app.request.StatusRequest2;
import app.request.TokenRequest;
import app.tracking.PaymentTracker;
import app.util.UiHelper;
import network.ResponseEvent;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.BillingOptionView;
import at.meldalin.quatscha.views.InAppNotificationView;

/**
 * Registers itself with SessionManager as message listener (payment push results) and news
 * listener (status after URL authentication) only on the paths that wait for them.
 */
public class BillingActionActivity extends BaseActivity implements SessionManager.MessageListener, SessionManager.NewsListener {
    /**
     * Static, so its value is shared by all instances of this activity. It is set when an SMS app
     * is opened for payment, cleared by openHome, and read in onResume together with a preference
     * flag.
     */
    private static boolean smsPaymentOpen;
    /**
     * Both web fields stay null until a response with code 128 assigns them; the client callbacks
     * therefore check webProgress for null.
     */
    private WebView webView;
    private ProgressBar webProgress;

    /**
     * Watches page loads in the payment WebView and switches to a progress dialog once the
     * server's billing callback address is reached.
     */
    private class BillingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (webProgress != null) {
                webProgress.setVisibility(View.VISIBLE);
            }

            // A marker counts only in the path, before any '?'. Example: ".../clientbilling?x=1"
            // gives posBilling smaller than paramsPos, so it matches. ".../pay?next=clientbilling"
            // finds the marker after '?', so it does not match.
            int posBilling = url.indexOf("clientbilling");
            int posIdent = url.indexOf("j2meident");

            // "j2meident" is used only when "clientbilling" is absent from the URL.
            if (posBilling == -1) {
                posBilling = posIdent;
            }
            int paramsPos = url.indexOf("?");

            // the billing callback url was reached: hide the page and wait for the result
            if (posBilling != -1 && (paramsPos == -1 || posBilling < paramsPos)) {
                // The old dialog is dismissed first because showProgress overwrites the
                // progressDialog reference without dismissing it. The new dialog's cancel action
                // returns home.
                webView.setVisibility(View.GONE);
                dismissProgress();
                try {
                    showProgress();
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Every finished page clears the WebView cache, disk files included (the true
            // argument).
            view.clearCache(true);

            if (webProgress != null) {
                webProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the WebView's load progress, 0 to 100, into the progress bar.
     */
    private class BillingChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (webProgress != null) {
                webProgress.setProgress(newProgress);
            }
        }
    }

    /**
     * Read from intent extra "a.c.user_id" with default 0; a value above 0 marks a gift purchase
     * for that user. It is sent with token requests and market reports and used as the Play Store
     * developer payload.
     */
    private int userId;
    private String userName;

    /**
     * Position of the chosen option view, set by buildBillingOptions and optionListener. It is
     * used to index billingInfo.options and is sent with each ProfileSaveRequest.
     */
    private int selectedIndex;
    /**
     * Only the latest dialog is referenced; dismissProgress acts on this one alone.
     */
    private ProgressDialog progressDialog;
    private LinearLayout optionsLayout;
    /**
     * Non-null only from startBillingSetup until setup fails, onPause or onDestroy. Listeners and
     * onBuyClick check it for null.
     */
    private InAppBillingHelper billingHelper;

    /**
     * Starts true and is cleared when the helper reports no subscription support.
     * buildBillingOptions then skips subscription items.
     */
    private boolean subscriptionsEnabled = true;
    /**
     * Lets sendChooseBillingRequest send at most one TokenRequest per activity instance; nothing
     * in this class sets it back to false.
     */
    private boolean chooseRequestSent = false;
    /**
     * Comes from intent extra "a.c.billingtype", or from saved state when still null. onCreate
     * returns home when it is missing.
     */
    private BillingOption billingInfo = null;

    /**
     * Kept only for requests sent with a callback, so onNews can send the same request again. It
     * is cleared on completion, failure, a push result or onDestroy.
     */
    private TokenRequest pendingRequest;

    /**
     * Exceptions are logged here and not rethrown. For an own purchase (userId 0 or less) the
     * current user is also marked highlighted; gift purchases only clear the session cache.
     */
    private void finishBillingSuccess() {
        try {
            SessionManager.getInstance().clearCache();
            if (userId <= 0) {
                SessionManager.getInstance().getUser().markHighlighted();
            }
        } catch (Exception ex) {
            Logger.logError("afterBillingOk", ex);
        }
    }

    private void showMessage(int messageRes) {
        showDialog(messageRes, (String) null);
    }

    /**
     * When message is non-null the resource id is ignored, which is why showErrorText passes -1.
     * The progress dialog is closed first, and OK always returns home.
     */
    private void showDialog(int messageRes, String message) {
        dismissProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (message == null) {
            builder.setMessage(messageRes);
        } else {
            builder.setMessage(message);
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BillingActionActivity.this.openHome();
            }
        });
        builder.create().show();
    }

    private void showErrorText(String msgY) {
        showDialog(-1, msgY);
    }

    /**
     * Does nothing when the option list is empty; in that case the payment button and the texts
     * get no listeners or content. It removes old views first because it runs again after
     * subscriptions turn out to be unsupported.
     */
    private void buildBillingOptions() {
        if (billingInfo.options.length > 0) {
            optionsLayout = (LinearLayout) findViewById(R.id.billing_options);

            if (optionsLayout.getChildCount() > 0) {
                optionsLayout.removeAllViews();
            }
            // The index i counts only added views, so each view's index equals its layout
            // position. Example: options [A subscription, B, C preselected] with subscriptions
            // disabled: A is skipped, B gets 0, C gets 1, and selectedIndexTemp becomes 1. If
            // several are preselected, the last one wins.
            int selectedIndexTemp = 0;
            int i = 0;
            for (OptionItem item : billingInfo.options) {
                if (!item.subscription || subscriptionsEnabled) {
                    if (item.preselected) {
                        selectedIndexTemp = i;
                    }
                    // The final flag is true for fair billing, PSC or Play Store types, the same
                    // condition that shows the fair-billing text below.
                    optionsLayout.addView(new BillingOptionView(this, item, i, optionListener, billingInfo.isFairBilling() || billingInfo.isPsc() || billingInfo.isPlayStore()));
                    i++;
                }
            }

            // Selection is applied only when at least one view was added; otherwise selectedIndex
            // keeps its previous value.
            if (optionsLayout.getChildCount() > 0) {
                ((BillingOptionView) optionsLayout.getChildAt(optionsLayout.getChildCount() - 1)).hideSeparator();
                selectedIndex = selectedIndexTemp;
                optionsLayout.getChildAt(selectedIndexTemp).setSelected(true);
            }

            if (TextUtils.isEmpty(billingInfo.description)) {
                findViewById(R.id.billing_actiondesc).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.billing_actiondesc)).setText(billingInfo.description);
            }

            TextView cancellationTextView = (TextView) findViewById(R.id.billing_cancellation);
            Button actionButton = (Button) findViewById(R.id.billing_paymentbutton);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyClick();
                }
            });

            // The cancellation text is formatted with the button label, so the text names the same
            // wording the button shows.
            String buttonText = getString(R.string.billing_actionbutton);

            actionButton.setText(buttonText);
            cancellationTextView.setText(UiHelper.fromHtmlCompat(getString(R.string.billing_cancellation, buttonText)));
            cancellationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty cancellationUrl the click has no effect.
                    if (!TextUtils.isEmpty(AppConfig.cancellationUrl)) {
                        QuatschaApp.trackEvent("billing", "clickcancellationtext", "", 0);
                        Intent browserIntent = new Intent("android.intent.action.VIEW");
                        browserIntent.setData(Uri.parse(AppConfig.cancellationUrl));
                        startActivity(browserIntent);
                    }
                }
            });

            TextView fairbillingTextView = (TextView) findViewById(R.id.billing_fairbilling);
            // The fair-billing text appears only for Play Store, PSC and fair-billing types; its
            // wording depends on whether freemium is enabled.
            if (!billingInfo.isPlayStore() && !billingInfo.isPsc() && !billingInfo.isFairBilling()) {
                fairbillingTextView.setVisibility(View.GONE);
            } else {

                if (BillingHelper.isFreemiumEnabled()) {
                    fairbillingTextView.setText(R.string.billing_fairbilling_freemium);
                } else {
                    fairbillingTextView.setText(R.string.billing_fairbilling);
                }
            }

            View loadAlternativeButton = findViewById(R.id.billing_loadalternative);

            // Only mobile-provider billing offers the alternative. The click sets a BillingHelper
            // flag, shows a notification and returns home.
            if (billingInfo.isMobileProvider()) {
                loadAlternativeButton.setVisibility(View.VISIBLE);
                loadAlternativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuatschaApp.trackEvent("billing", "loadalternative", "", 0);
                        try {
                            BillingHelper.setLoadAlternative(true);
                        } catch (Exception ex) {
                            Logger.logError("", ex);
                        }

                        InAppNotificationView.InAppNotification.showSuccess(R.string.billing_loadingalternative);

                        openHome();
                    }
                });
            } else {
                loadAlternativeButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Can be called when no dialog exists or it is already closed; exceptions from dismiss are
     * swallowed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex2) {
        }
    }

    /**
     * Clears the SMS-payment flag and starts HomeActivity with a fixed flag value. This activity
     * does not call finish itself.
     */
    private void openHome() {
        smsPaymentOpen = false;
        Intent startMain = new Intent(this, HomeActivity.class);
        startMain.setFlags(67108864);
        startActivity(startMain);
    }

    /**
     * Runs after an in-app purchase was consumed and reports it to the server. The result is
     * reported whether consumption worked or failed.
     */
    InAppBillingHelper.ConsumeFinishedListener consumeListener = new InAppBillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(InAppPurchase resultPurchase, InAppResult result) {
            int giftUserId = -1;
            try {
                Logger.logInfo("payload " + resultPurchase.getDeveloperPayload());
                // onBuyClick passes "" + userId as payload, so "0" parses to 0 and "57" to 57. A
                // missing or non-numeric payload leaves -1.
                giftUserId = Integer.parseInt(resultPurchase.getDeveloperPayload());
                Logger.logInfo("got payload giftbillinguserid " + giftUserId);
            } catch (Exception ex) {
            }
            try {
                if (result.isSuccess()) {
                    QuatschaApp.trackEvent("billing", "marketConsumeOK", "", 0);
                    Logger.logInfo("Billing marketConsumeOK");

                    sendMarketBillingRequest(new MarketPurchase(resultPurchase.getPurchaseState(), resultPurchase.getSku(), result.getResponse(), resultPurchase.getPurchaseTime(), resultPurchase.getOrderId(), resultPurchase.getToken(), giftUserId));
                } else {
                    Logger.logInfo("Billing marketConsumeError");
                    QuatschaApp.trackEvent("billing", "marketConsumeError", "", 0);

                    // On a failed consume, a fixed state value of 14 is reported in place of the
                    // purchase's own state, with the same SKU, time, order id and token.
                    sendMarketBillingRequest(new MarketPurchase(14, resultPurchase.getSku(), result.getResponse(), resultPurchase.getPurchaseTime(), resultPurchase.getOrderId(), resultPurchase.getToken(), giftUserId));

                    Logger.logInfo("consume error " + result.getResponse());
                }
            } catch (Exception ex2) {
                Logger.logError("mConsumeFinishedListener", ex2);
            }

        }
    };

    /**
     * Runs after a successful setup. It returns early if the helper was disposed in the meantime,
     * for example by onPause.
     */
    InAppBillingHelper.InventoryListener inventoryListener = new InAppBillingHelper.InventoryListener() {

        @Override
        public void onInventoryLoaded(InAppResult result, InAppInventory inventory) {
            if (billingHelper == null) {
                return;
            }

            // For each owned SKU, in-app items are consumed (their result then reaches
            // consumeListener), while subscriptions are reported at once with this activity's
            // userId.
            if (!result.isFailure()) {
                Logger.logInfo("Try to consume open purchases");

                for (String sku : inventory.getAllSkus()) {
                    if (!TextUtils.isEmpty(sku)) {
                        InAppPurchase purchase = inventory.getPurchase(sku);

                        if (purchase != null) {

                            if (purchase.getItemType().equals("inapp")) {
                                Logger.logInfo("consume " + sku);
                                Logger.logException("mGotInventoryListener start consume", null);
                                try {
                                    billingHelper.consumeAsync(purchase, consumeListener);
                                } catch (InAppBillingHelper.AsyncInProgressException e) {
                                    e.printStackTrace();
                                    // A busy helper throws AsyncInProgressException, which ends in
                                    // an error dialog that returns home on OK.
                                    showMessage(R.string.billing_error);
                                }
                            } else if (purchase.getItemType().equals("subs")) {
                                Logger.logInfo("send subscr " + sku);

                                sendMarketBillingRequest(new MarketPurchase(purchase.getPurchaseState(), purchase.getSku(), result.getResponse(), purchase.getPurchaseTime(), purchase.getOrderId(), purchase.getToken(), userId));
                            }
                        }
                    }
                }
            }

            // A purchase saved by an earlier sendMarketBillingRequest is sent again. The progress
            // dialog then stays open until the ProfileSaveRequest response dismisses it.
            if (MarketPurchase.hasStoredPurchase()) {
                QuatschaApp.trackEvent("billing", "oldPurchaseItemDataExists", "", 0);
                MarketPurchase mp = MarketPurchase.loadStoredPurchase();

                sendMarketBillingRequest(mp);
            } else {
                dismissProgress();
            }
        }
    };
    /**
     * Used both by startSetup and by launchPurchaseFlow. A successful result with a null purchase
     * does nothing.
     */
    InAppBillingHelper.PurchaseFinishedListener purchaseListener = new InAppBillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(InAppResult result, InAppPurchase purchase) {
            try {
                if (result.isFailure()) {
                    Logger.logException("mConsumeFinishedListener result.isFailure() returned true, response is " + result.getResponse(), null);

                    // response 1 or -1005 means the user canceled the purchase

                    if (result.getResponse() == 1 || result.getResponse() == -1005) {

                        Logger.logInfo("user canceled purchase, dismissed purchase dialog");
                        QuatschaApp.trackEvent("billing", "marketREScancelled", "", 0);

                        sendMarketBillingRequest(new MarketPurchase(1, billingInfo.options[selectedIndex].marketProductId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));

                        // The cancel dialog is built on a context wrapper with the AppCompat light
                        // overlay theme. Its positive button is disabled once it is shown.
                        ContextWrapper wrapper = new ContextWrapper(BillingActionActivity.this);
                        wrapper.setTheme(R.style.ThemeOverlay_AppCompat_Light);

                        CancelBillingDialog cancelDialog = new CancelBillingDialog(wrapper);
                        cancelDialog.show();
                        Button button = cancelDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setEnabled(false);
                    } else {
                        // Response 7 shows the "already chosen" message; any other failure shows
                        // the generic billing error.
                        if (result.getResponse() == 7) {

                            sendMarketBillingRequest(new MarketPurchase(1, billingInfo.options[selectedIndex].marketProductId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));

                            QuatschaApp.trackEvent("billing", "marketRESalreadyowned", "", 0);
                            showMessage(R.string.billing_alreadychoosed);
                        } else {
                            QuatschaApp.trackEvent("billing", "marketRESerror", "", 0);
                            sendMarketBillingRequest(new MarketPurchase(1, billingInfo.options[selectedIndex].marketProductId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));
                            showMessage(R.string.billing_error);
                        }
                    }

                    Logger.logInfo("purchase finish error " + result.getResponse());
                } else if (purchase != null) {
                    // In-app items must be consumed first, so a progress dialog covers the consume
                    // call. Subscriptions skip consumption and are reported directly.
                    if (purchase.getItemType().equals("inapp")) {
                        showProgress();
                        Logger.logInfo("start consume");
                        Logger.logException("mConsumeFinishedListener start consume", null);
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } else if (purchase.getItemType().equals("subs")) {
                        sendMarketBillingRequest(new MarketPurchase(purchase.getPurchaseState(), purchase.getSku(), result.getResponse(), purchase.getPurchaseTime(), purchase.getOrderId(), purchase.getToken(), userId));
                    }
                }
            } catch (Exception ex2) {
                Logger.logError("mConsumeFinishedListener", ex2);
            }

        }
    };

    /**
     * billingIndex is the index given to the view when it was built, which equals its layout
     * position. That lets the loop compare it with i to mark exactly one view selected.
     */
    private BillingOptionView.BillingOptionListener optionListener = new BillingOptionView.BillingOptionListener() {
        @Override
        public void onSelected(int billingIndex) {
            int childCount = optionsLayout.getChildCount();
            // Clicks are ignored when no option views exist.
            if (childCount > 0) {

                selectedIndex = billingIndex;
                for (int i = 0; i < childCount; i++) {
                    BillingOptionView optionView = (BillingOptionView) optionsLayout.getChildAt(i);
                    if (i != billingIndex) {
                        optionView.setSelected(false);
                    } else {
                        optionView.setSelected(true);
                    }
                }
            }
        }
    };

    /**
     * Only Play Store billing sets up the helper. Because onResume calls this and onPause disposes
     * the helper, each resume creates a new helper and queries the inventory again.
     */
    private void startBillingSetup() {
        if (billingInfo.isPlayStore()) {
            showProgress();
            // The key string is read from preferences under "lk", with an empty default.
            String base64EncodedPublicKey = AppConfig.getPrefs().getString("lk", "");

            try {
                billingHelper = new InAppBillingHelper(this, base64EncodedPublicKey);

                // Debug logging follows AppConfig.initialized.
                billingHelper.enableDebugLogging(AppConfig.initialized);

                billingHelper.startSetup(new InAppBillingHelper.SetupFinishedListener() {
                            @Override
                            public void onSetupFinished(InAppResult result) {

                                // On failed setup the helper is disposed and set to null, so
                                // onBuyClick and inventoryListener treat Play Store purchases as
                                // unavailable.
                                if (!result.isSuccess()) {
                                    Logger.logInfo("IN APP BILLING IS NOT SUPPORTED");
                                    QuatschaApp.trackEvent("billing", "nobillingv3supportnd", "", 0);
                                    try {
                                        QuatschaApp.trackEvent("billing", "nobillingv3support Reason: " + result.getResponse() + " " + result.getMessage(), "", 0);
                                    } catch (Exception ex) {
                                        Logger.logError("", ex);
                                    }
                                    try {
                                        billingHelper.dispose();
                                        billingHelper = null;
                                    } catch (Exception ex) {
                                    }
                                    dismissProgress();
                                    showMessage(R.string.billing_noplayservice);
                                } else {
                                    // Without subscription support, the preference "subscr" is
                                    // stored as false and the options are rebuilt without
                                    // subscription items before the inventory query.
                                    if (!billingHelper.subscriptionsSupported()) {
                                        QuatschaApp.trackEvent("billing", "noSubscriptionSupport", "", 0);
                                        subscriptionsEnabled = false;

                                        AppConfig.setBooleanPref("subscr", false);
                                        buildBillingOptions();

                                        try {
                                            billingHelper.queryInventoryAsync(inventoryListener);
                                        } catch (InAppBillingHelper.AsyncInProgressException e) {
                                            e.printStackTrace();
                                            showMessage(R.string.billing_error);
                                        }
                                    } else {
                                        try {
                                            billingHelper.queryInventoryAsync(inventoryListener);
                                        } catch (InAppBillingHelper.AsyncInProgressException e) {
                                            e.printStackTrace();
                                            showMessage(R.string.billing_error);
                                        }
                                    }
                                }
                            }
                        }, purchaseListener
                );
            } catch (Exception e) {
                Logger.logError("", e);
                showMessage(R.string.billing_noplayservice);
            }
        }
    }

    /**
     * Uses the option's productId with no gift name and with a callback, so the request is kept
     * for resending.
     */
    private synchronized void sendChooseBilling(int index) {
        sendChooseBillingRequest(index, "", billingInfo.options[index].productId, true);
    }

    /**
     * Synchronized on the activity, so two calls cannot both pass the chooseRequestSent check.
     * With includeGUID false, no controller is passed and pendingRequest is dropped at once, so
     * onNews has nothing to resend.
     */
    private synchronized void sendChooseBillingRequest(int index, String giftBillingName, String productId, boolean includeGUID) {
        if (!chooseRequestSent) {
            pendingRequest = new TokenRequest(index, productId, billingInfo.billingId, giftBillingName, userId, includeGUID ? controller : null, controller.newTimedRequestId());
            QuatschaApp.getConnectionManager().sendRequest(pendingRequest);
            chooseRequestSent = true;
            if (!includeGUID) {
                pendingRequest = null;
            }
        } else {
            // Any later call only shows the "already chosen" dialog, which returns home.
            Logger.logInfo("DONT SEND CHOOSEBILLING REQUEST AGAIN");
            showMessage(R.string.billing_alreadychoosed);
            QuatschaApp.trackEvent("billing", "sendChooseNotAgain", "", 0);
        }
    }

    /**
     * Results of every kind end here: cancels, errors, consumed items, subscriptions and stored
     * purchases. Each is sent as a ProfileSaveRequest carrying selectedIndex and this app's
     * package name.
     */
    private synchronized void sendMarketBillingRequest(MarketPurchase mp) {
        Logger.logInfo("send MarketBillingR " + mp.state);
        Logger.logException("send MarketBillingR " + mp.state, null);
        // A bought purchase is kept until the server has taken it.
        if (mp.state == PurchaseState.PURCHASED.ordinal())
            mp.save();
        QuatschaApp.getConnectionManager().sendRequest(new ProfileSaveRequest(selectedIndex, mp, QuatschaApp.getAppContext().getPackageName(), controller, controller.newTimedRequestId()));
    }

    /**
     * Creates a new dialog on each call and overwrites the reference. Cancelling it by back press
     * returns home.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(this, "", getText(R.string.billing_progress));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BillingActionActivity.this.openHome();
            }
        });
    }

    /**
     * Arrives after URL authentication started in the 142 branch. Status 2 resends the kept
     * request with its retry count and results reset and a fresh callback id; any other status
     * drops it and shows an error. With status 2 and no kept request, nothing happens.
     */
    @Override
    public void onNews(StatusRequest2 request) {
        if (request.status == 2) {
            if (pendingRequest != null) {
                pendingRequest.retryCount = 0;
                pendingRequest.result = null;
                pendingRequest.resultData = null;
                pendingRequest.setCallback(controller, controller.newTimedRequestId());
                QuatschaApp.getConnectionManager().sendRequest(pendingRequest);
            }
        } else {
            pendingRequest = null;
            showMessage(R.string.billing_error);
        }
    }

    /**
     * Asks the user to leave Wi-Fi. The positive button opens the system Wi-Fi picker and stays in
     * this activity; the negative button returns home.
     */
    private void showWlanDialog() {
        dismissProgress();
        new ConfirmDialogFragment.ConfirmDialogBuilder().setTitleRes(R.string.welcome_wlantitle).setMessageRes(R.string.billing_wlan).setPositiveRes(R.string.welcome_wlandeactivate).setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                QuatschaApp.trackEvent("billing", "posWLAN", "", 0);
            }
        }).setNegativeRes(R.string.welcome_wlannotnow).setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openHome();
            }
        }).show(getSupportFragmentManager(), "wlan");
        QuatschaApp.trackEvent("billing", "showWLAN", "", 0);
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // For token responses the progress dialog is closed and the kept request dropped, except
        // on codes 141 and 142, where waiting continues. Example: code 127 while the dialog shows
        // closes it, clears pendingRequest, then shows the error.
        if (event.getRequest() instanceof TokenRequest) {
            if (progressDialog != null && progressDialog.isShowing() && event.getResponseCode() != 141 && event.getResponseCode() != 142) {
                progressDialog.dismiss();
                pendingRequest = null;
            }

            Logger.logInfo("Billing response: " + event.getResponseCode());

            switch (event.getResponseCode()) {
                // Success returns home and shows a toast.
                case 100:
                    try {
                        finishBillingSuccess();
                    } catch (Exception ex) {
                        Logger.logError("", ex);
                    }
                    QuatschaApp.trackEvent("billing", "chooseBillingOK", "", 0);
                    openHome();
                    Toast.makeText(BillingActionActivity.this, R.string.billing_success, Toast.LENGTH_LONG).show();
                    break;
                case 127:
                    QuatschaApp.trackEvent("billing", "chooseBillingFailed", "", 0);
                    // A non-empty server message takes precedence over the generic error text.
                    if (event.getMessage() != null && event.getMessage().length() > 0) {
                        showErrorText(event.getMessage());
                    } else {
                        showMessage(R.string.billing_error);
                    }
                    break;
                case 128:
                    QuatschaApp.trackEvent("billing", "chooseBillingCallURL", "", 0);

                    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo ni = manager.getActiveNetworkInfo();

                    // The page loads unless mobile data is required and the active network is
                    // Wi-Fi. Examples: mobileDataRequired true on Wi-Fi shows the Wi-Fi dialog;
                    // mobileDataRequired false always loads; no active network also loads.
                    if (!billingInfo.mobileDataRequired || ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI) {
                        // The payment result arrives later as a push through onMessage.
                        SessionManager.getInstance().setMessageListener(this);

                        // For this code the request's token field holds the URL to open.
                        String url = ((TokenRequest) event.getRequest()).token;

                        // View changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // PSC shows its coupon code above the page, but only when the code
                                // is non-empty.
                                if (billingInfo.isPsc() && billingInfo.couponCode != null && billingInfo.couponCode.length() > 0) {
                                    TextView couponTextView = (TextView) findViewById(R.id.billing_coupon);
                                    couponTextView.setText(getString(R.string.billing_psc_coupon) + " " + billingInfo.couponCode);
                                    couponTextView.setVisibility(View.VISIBLE);
                                }

                                ((ScrollView) findViewById(R.id.billing_scrollview)).setVisibility(View.GONE);

                                webProgress = (ProgressBar) findViewById(R.id.billing_progress);
                                webProgress.setVisibility(View.VISIBLE);

                                webView = (WebView) findViewById(R.id.billing_url);

                                webView.setVisibility(View.VISIBLE);

                                // JavaScript is on for the payment page, while form data and
                                // password saving are off.
                                webView.getSettings().setJavaScriptEnabled(true);

                                webView.getSettings().setSaveFormData(false);
                                webView.getSettings().setSavePassword(false);

                                webView.setWebChromeClient(new BillingChromeClient());
                                webView.setWebViewClient(new BillingWebViewClient());
                                webView.requestFocus();
                                webView.loadUrl(url);

                            }
                        });
                    } else {
                        QuatschaApp.trackEvent("billing", "chooseBillingCallURL_wlan", "", 0);
                        showWlanDialog();
                    }
                    break;
                case 141:
                    // Neoline opens the SMS app with number and text prefilled and waits for a
                    // push. Neoline PSMS only waits, and other types only record the event. The
                    // progress dialog stays open.
                    QuatschaApp.trackEvent("billing", "chooseBillingWaitforpush", "", 0);

                    if (billingInfo.isNeoline()) {

                        SessionManager.getInstance().setMessageListener(this);
                        //show SMS app with prefilled text
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        sendIntent.setType("vnd.android-dir/mms-sms");

                        sendIntent.putExtra("address", billingInfo.options[selectedIndex].smsNumber);
                        sendIntent.putExtra("sms_body", billingInfo.options[selectedIndex].smsText);

                        startActivity(sendIntent);
                    } else if (billingInfo.isNeolinePsms()) {
                        //nothing to do here, wait for string push
                        Logger.logInfo("Neoline PSMS: ChooseBillingResponse received");
                    }

                    break;
                case 142:
                    QuatschaApp.trackEvent("billing", "chooseBillingCallHTTPAUTH", "", 0);

                    ConnectivityManager manager2 = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo ni2 = manager2.getActiveNetworkInfo();

                    // On Wi-Fi the Wi-Fi dialog is shown. Otherwise the token URLs are
                    // authenticated, and the status arrives through onNews, which resends
                    // pendingRequest.
                    if (ni2 != null && ni2.getType() == ConnectivityManager.TYPE_WIFI) {
                        QuatschaApp.trackEvent("billing", "chooseBillingCallHTTPAUTH_wlan", "", 0);
                        showWlanDialog();
                    } else {
                        SessionManager.getInstance().setNewsListener(this);
                        TokenRequest tokenResponse = (TokenRequest) event.getRequest();

                        SessionManager.authenticateUrls(tokenResponse.tokens);
                    }

                    break;
            }

        } else if (event.getRequest() instanceof ProfileSaveRequest) {
            // Market reports always close the progress dialog, whatever the code.
            dismissProgress();
            Logger.logInfo("Billing response: " + event.getResponseCode());

            switch (event.getResponseCode()) {
                case 100:
                    // A success without a MarketPurchase in the data does nothing.
                    if (event.getData() != null && (event.getData() instanceof MarketPurchase)) {
                        MarketPurchase mp = (MarketPurchase) event.getData();

                        try {
                            // Every reported state, cancels included, clears the session cache
                            // here and is tracked with its state number in the event name.
                            finishBillingSuccess();
                        } catch (Exception ex) {
                            Logger.logError("", ex);
                        }
                        QuatschaApp.trackEvent("billing", "marketBillingOK_" + mp.state, "", 0);

                        // PURCHASED clears the purchases kept by BillingHelper and shows success.
                        // REFUNDED shows the refund message. Other states show nothing.
                        if (mp.state == PurchaseState.PURCHASED.ordinal()) {
                            BillingHelper.clearPurchases();
                            showMessage(R.string.billing_success);
                        } else if (mp.state != PurchaseState.CANCELED.ordinal() && mp.state == PurchaseState.REFUNDED.ordinal()) {
                            showMessage(R.string.billing_refunded);
                        }
                    }
                    break;
                case 127:
                    QuatschaApp.trackEvent("billing", "marketBillingFailed", "", 0);
                    if (event.getMessage() != null && event.getMessage().length() > 0) {
                        showErrorText(event.getMessage());
                    } else {
                        showMessage(R.string.billing_error);
                    }
                    break;
            }

        }
    }

    /**
     * Handles the push that ends SMS or web payment. It unregisters itself first, so one push is
     * handled per registration, and it drops the kept request.
     */
    @Override
    public void onMessage(final ConnectRequest connectRequest) {
        SessionManager.getInstance().setMessageListener(null);
        Logger.logInfo("billingPushReceived");
        pendingRequest = null;
        dismissProgress();

        if (connectRequest.resultCode == 100) {
            QuatschaApp.trackEvent("billing", "pushReceivedOK", "", 0);
            try {
                finishBillingSuccess();
            } catch (Exception ex) {
                Logger.logError("", ex);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(R.string.billing_success);
                }
            });
        } else {
            QuatschaApp.trackEvent("billing", "pushReceivedFailed", "", 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty errorMessage2 from the push is shown in place of the generic
                    // error.
                    if (connectRequest.errorMessage2 != null && connectRequest.errorMessage2.length() > 0) {
                        showErrorText(connectRequest.errorMessage2);
                    } else {
                        showMessage(R.string.billing_error);
                    }
                }
            });
        }
    }

    /**
     * TargetApi covers Telephony.Sms.getDefaultSmsPackage, which is reached only behind the
     * SDK_INT 19 check below.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onBuyClick() {
        try {
            if (billingInfo.isPlayStore()) {
                // An option without a market product id goes through the server choose request
                // instead of the Play Store.
                if (billingInfo.options[selectedIndex].marketProductId.equals("")) {
                    // no market product id, do a normal choose billing
                    QuatschaApp.trackEvent("billing", "selectTrialAB", "", 0);

                    showProgress();
                    sendChooseBilling(selectedIndex);
                } else {
                    if (billingInfo.options[selectedIndex].subscription) {
                        QuatschaApp.trackEvent("billing", "selectABsubscr", "", 0);
                    } else {
                        QuatschaApp.trackEvent("billing", "selectAB", "", 0);
                    }

                    // When setup failed or the helper was disposed, the click is only tracked.
                    if (billingHelper != null) {
                        Logger.logInfo("MARKETPRODUCTID: " + billingInfo.options[selectedIndex].marketProductId);
                        // Request code 2378 is the one onActivityResult passes on. The payload is
                        // userId as text, which consumeListener parses back into the gift user id.
                        billingHelper.launchPurchaseFlow(this, billingInfo.options[selectedIndex].marketProductId, billingInfo.options[selectedIndex].subscription ? "subs" : "inapp", null, 2378, purchaseListener, "" + userId);
                    } else {
                        QuatschaApp.trackEvent("billing", "actionClickMhelperNull", "", 0);
                    }
                }
            } else if (billingInfo.isNeoline()) {
                QuatschaApp.trackEvent("billing", "selectNeolineOption", "", 0);

                showProgress();
                sendChooseBilling(selectedIndex);

                SessionManager.getInstance().setMessageListener(this);

                //chatsms with prefilled text
                if (Build.VERSION.SDK_INT >= 19) {

                    // Resolved before the dialog so the click handler can target the user's
                    // default SMS app. When that app is unknown (null), the system chooser
                    // decides.
                    final String default_sms_app = Telephony.Sms.getDefaultSmsPackage(this);


                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.billing_neoline_psms_paymenttitle).setMessage(
                            UiHelper.formatString(getResources(), R.string.billing_neoline_psms_paymentmessage,
                                    new Object[]{billingInfo.options[selectedIndex].smsText, billingInfo.options[selectedIndex].smsNumber})

                    )
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.billing_neoline_psms_paymentopensmsapp, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The payment is recorded before the SMS app opens, and the
                                    // flag lets onResume show the waiting message on return.
                                    PaymentTracker.record(true, selectedIndex, billingInfo.options[selectedIndex].label, billingInfo.billingId, billingInfo.options[selectedIndex].smsNumber);

                                    smsPaymentOpen = true;
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, billingInfo.options[selectedIndex].smsText);

                                    // Make sure we're using the user's preferred sms app, on API19+
                                    if (default_sms_app != null) {
                                        intent.setPackage(default_sms_app);
                                    }
                                    startActivity(intent);


                                }
                            })
                            .show();
                } else {
                    QuatschaApp.trackEvent("billing", "selectPSMSOption", "", 0);

                    PaymentTracker.record(true, selectedIndex, billingInfo.options[selectedIndex].label, billingInfo.billingId, billingInfo.options[selectedIndex].smsNumber);
                    smsPaymentOpen = true;
                    //show SMS app with prefilled text
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");

                    sendIntent.putExtra("address", billingInfo.options[selectedIndex].smsNumber);
                    sendIntent.putExtra("sms_body", billingInfo.options[selectedIndex].smsText);

                    startActivity(sendIntent);
                }
            } else {
                QuatschaApp.trackEvent("billing", "selectOtherOption", "", 0);

                showProgress();
                sendChooseBilling(selectedIndex);
            }
        } catch (Exception ex) {
            Logger.logError("clickBilling", ex);
            openHome();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only results for request code 2378, the Play Store purchase flow, are passed to super;
        // others are dropped.
        if (requestCode == 2378) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                Logger.logError("", ex);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Layout id and right-drawer flag are set before super.onCreate is called.
        contentLayoutId = R.layout.activity_billingaction;
        rightDrawerDisabled = true;

        super.onCreate(savedState);

        // Without a connected server the user is logged out and setup stops.
        if (SessionManager.getInstance().getConnectedServer() == null) {
            UiHelper.logout(getParent(), true);
            return;
        }

        if (getIntent() != null) {
            try {
                // A failed or missing extra leaves billingInfo null, which sends the user home
                // below.
                billingInfo = (BillingOption) getIntent().getSerializableExtra("a.c.billingtype");
            } catch (Exception ex) {

            }
            userName = getIntent().getStringExtra("a.c.user_name");
            userId = getIntent().getIntExtra("a.c.user_id", 0);


        }
        if (billingInfo == null) {

            openHome();
            return;
        }

        // A positive userId marks a gift purchase.
        boolean isGift = userId > 0;
        // This local variable of type BillingHelper has the same name as the BillingOption field.
        // Below, plain billingInfo means the local, and this.billingInfo means the field.
        BillingHelper billingInfo;

        if (isGift) {
            billingInfo = BillingInfoStore.getBillingInfo(userId);
        } else {
            billingInfo = SessionManager.getInstance().connectionState;
        }
        // Gifts check the stored info for that user, own purchases the session's connection state.
        // A missing or disabled one returns home.
        if (billingInfo == null || !billingInfo.enabled) {
            openHome();
            return;
        }

        setActionBarTitle(billingInfo.buildTitle(isGift, userName));
        // Example event name: a Play Store gift yields "playStoreSelected_gift".
        QuatschaApp.trackEvent("billing", (this.billingInfo.isPlayStore() ? "playStoreSelected" : this.billingInfo.isPsc() ? "pscSelected" : this.billingInfo.isMobileProvider() ? "mobileProviderSelected" : "otherSelected") + (isGift ? "_gift" : ""), "", 0);

        ImageView logoImageView = (ImageView) findViewById(R.id.billing_image);

        int imageRes = this.billingInfo.getImage();

        // A value of -1 from getImage means there is no logo, so the view is hidden.
        if (imageRes != -1) {
            logoImageView.setImageResource(imageRes);
        } else {
            logoImageView.setVisibility(View.GONE);
        }

        buildBillingOptions();
    }

    /**
     * Fills billingInfo only while it is still null, so the value from the intent has priority.
     */
    @Override    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            BillingOption info = (BillingOption) state.getSerializable("a.c.billingtype");

            if (info != null && billingInfo == null) {
                billingInfo = info;
                Logger.logInfo("setBilling " + billingInfo);
            }


        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Saved under the same key as the intent extra so onRestoreInstanceState can read it back.
     */
    @Override    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {

            outState.putSerializable("a.c.billingtype", billingInfo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The helper is disposed once pending work finishes. The message listener is unregistered,
        // so a late push does not reach this destroyed activity.
        super.onDestroy();
        try {
            if (billingHelper != null) {
                billingHelper.disposeWhenFinished();
                billingHelper = null;
            }
        } catch (Exception ex) {
        }
        SessionManager.getInstance().setMessageListener(null);
        pendingRequest = null;
    }

    @Override
    protected void onPause() {
        // Disposing here, together with setup in onResume, keeps one live helper per resumed
        // period.
        super.onPause();
        try {
            if (billingHelper != null) {
                billingHelper.disposeWhenFinished();
                billingHelper = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logInfo("ON RESUME - BillingAction");

        // The waiting message appears only when the preference and the static flag are both set.
        // The flag is set only after this process opened the SMS app.
        if (AppConfig.getPrefs().getBoolean("neoline_paymentopen", false) && smsPaymentOpen) {
            Logger.logInfo("ON RESUME - BillingAction: NeolinePSMS Open!!!!!");
            showMessage(R.string.billing_neoline_psms_waitingforsms);
        }

        //start play store billing setup here
        startBillingSetup();
    }

}
