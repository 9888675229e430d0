// Stand-in for the purchase class of the Play in-app billing v3 helper (Purchase of Google's
// TrivialDrive sample, which the app carries as app.playbilling): one bought item as Google Play
// reports it.
package app.playbilling;

public class InAppPurchase {

    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String signature;

    public InAppPurchase(String itemType, String orderId, String sku, long purchaseTime, int purchaseState, String developerPayload, String token, String signature) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.token = token;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getSignature() {
        return signature;
    }
}
