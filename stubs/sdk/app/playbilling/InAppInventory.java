// Stand-in for the inventory class of the Play in-app billing v3 helper (Inventory of Google's
// TrivialDrive sample, which the app carries as app.playbilling): the purchases Google Play says the
// user owns.
package app.playbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppInventory {

    private final Map<String, InAppPurchase> purchases = new HashMap<String, InAppPurchase>();

    void addPurchase(InAppPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllSkus() {
        return new ArrayList<String>(purchases.keySet());
    }

    public InAppPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
