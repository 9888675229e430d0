/*
 * Holds an option index, a purchase and a package name from construction and writes them, after
 * the base request's fields, in writeTo; onComplete lets the base request read the reply first,
 * then hands back the same purchase object as the result.
 */
package app.request;

import app.model.MarketPurchase;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Reports a store purchase to the server, under command 15227: option index, the purchase and the
 * app's package name. On 100 the result is the reported purchase.
 */
public class ProfileSaveRequest extends BaseRequest<MarketPurchase> {
    private int index;
    private MarketPurchase purchase;
    private String packageName;

    public ProfileSaveRequest(int index, MarketPurchase purchase, String packageName, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15227;
        this.index = index;
        this.purchase = purchase;
        this.packageName = packageName;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        // On status 100 the result is the purchase passed in, not data read from the reply; on any
        // other status this method does not assign result.
        if (errorCode == 100) {
            result = purchase;
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(index);
        // purchase must be non-null; its fields are written one after another, so this order is
        // the layout and a moved or dropped write shifts every later field.
        stream.writeInt(purchase.state);
        stream.writeString(purchase.sku);
        stream.writeInt(purchase.response);
        stream.writeLong(purchase.time);
        stream.writeString(purchase.orderId);
        stream.writeString(purchase.token);
        stream.writeString(purchase.signature);
        stream.writeString(purchase.message);
        stream.writeInt(purchase.giftUserId);
        stream.writeString(packageName);
    }
}
