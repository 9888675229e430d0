package app.model;

import java.io.IOException;
import java.io.Serializable;

import stream.DataStream;

/**
 * One price option of a billing type (one row of the billing screen). Wire layout, as read by
 * readFrom: str productId, str marketProductId, str label, str title, str description,
 * str duration, str price, str periodText, str priceUnit, str priceTotal, str priceSave,
 * str smsText, str smsNumber, bool subscription, bool preselected, bool popular.
 */
public class OptionItem implements Serializable {

    public String productId;
    /**
     * The Google Play SKU; empty for an option that is chosen through the server instead.
     */
    public String marketProductId;
    public String label;
    public String title;
    public String description;
    public String duration;
    public String price;
    public String periodText;
    public String priceUnit;
    public String priceTotal;
    public String priceSave;
    public String smsText;
    public String smsNumber;
    public boolean subscription;
    public boolean preselected;
    public boolean popular;

    public static OptionItem readFrom(DataStream in) throws IOException {
        OptionItem item = new OptionItem();
        item.productId = in.readString();
        item.marketProductId = in.readString();
        item.label = in.readString();
        item.title = in.readString();
        item.description = in.readString();
        item.duration = in.readString();
        item.price = in.readString();
        item.periodText = in.readString();
        item.priceUnit = in.readString();
        item.priceTotal = in.readString();
        item.priceSave = in.readString();
        item.smsText = in.readString();
        item.smsNumber = in.readString();
        item.subscription = in.readBoolean();
        item.preselected = in.readBoolean();
        item.popular = in.readBoolean();
        return item;
    }
}
