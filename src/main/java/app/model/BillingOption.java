package app.model;

import java.io.IOException;
import java.io.Serializable;

import stream.DataStream;

/**
 * One billing type offered on the upgrade screen, with its price options. It travels to the billing
 * screen as the extra "a.c.billingtype". type: 0 other (web page), 1 Google Play, 2 paysafecard,
 * 3 fair billing, 4 fake check, 5 mobile provider, 6 Neoline, 7 Neoline premium SMS. Wire layout,
 * as read by readFrom: int billingId, int type, str name, str description, str couponCode,
 * bool mobileDataRequired, int n, n x OptionItem.
 */
public class BillingOption implements Serializable {

    /**
     * The server's id of this billing method, sent back with the choice.
     */
    public int billingId;
    public int type;
    public String name;
    public String description;
    public String couponCode;
    public boolean mobileDataRequired;
    public OptionItem[] options;

    public boolean isPlayStore() {
        return type == 1;
    }

    public boolean isPsc() {
        return type == 2;
    }

    public boolean isFairBilling() {
        return type == 3;
    }

    public boolean isMobileProvider() {
        return type == 5;
    }

    public boolean isNeoline() {
        return type == 6;
    }

    public boolean isNeolinePsms() {
        return type == 7;
    }

    /**
     * The logo of the billing type: -1, none, for every type.
     */
    public int getImage() {
        return -1;
    }

    public static BillingOption readFrom(DataStream in) throws IOException {
        BillingOption option = new BillingOption();
        option.billingId = in.readInt();
        option.type = in.readInt();
        option.name = in.readString();
        option.description = in.readString();
        option.couponCode = in.readString();
        option.mobileDataRequired = in.readBoolean();
        int count = in.readInt();
        option.options = new OptionItem[Math.max(count, 0)];
        for (int i = 0; i < option.options.length; i++) {
            option.options[i] = OptionItem.readFrom(in);
        }
        return option;
    }
}
