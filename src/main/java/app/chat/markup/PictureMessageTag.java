/*
 * Splits a picture message argument into a picmsg entry plus, when present, livecontentid and
 * agerating entries, written to both the tag's map and the message's attribute map. Both maps are
 * replaced before any check, so a failed parse still leaves the message with an empty map.
 */
package app.chat.markup;

import android.text.Spannable;

import java.util.HashMap;

public class PictureMessageTag extends MarkupTag<String> {
    private HashMap<String, String> attributes;

    public PictureMessageTag() {
        super("picmsg");
    }

    @Override
    public boolean parse(String str, FormattedMessage formattedMessage) {
        formattedMessage.attributes = new HashMap<>(1);
        this.attributes = new HashMap<>(1);
        int indexOf = str.indexOf("livecontentid");
        if (indexOf == -1) {
            // Without livecontentid the whole argument except its last character is the picmsg
            // value, so "p1;" gives "p1"; an empty argument fails.
            if (str.length() < 1) {
                return false;
            }
            formattedMessage.attributes.put("picmsg", str.substring(0, str.length() - 1));
            this.attributes.put("picmsg", str.substring(0, str.length() - 1));
        } else {
            int indexOf2 = str.indexOf("agerating", indexOf);
            int end = indexOf2 != -1 ? indexOf2 - 1 : str.length() - 1;
            // These checks keep every substring below in range: the key needs one character before
            // it, and no value may start past its end.
            if (indexOf < 1 || indexOf + 14 > end
                    || (indexOf2 != -1 && indexOf2 + 10 > str.length() - 1)) {
                return false;
            }
            // For "p1 livecontentid=42 agerating=16;" indexOf is 3 and indexOf2 is 20, giving
            // picmsg "p1", livecontentid from 17 to 19 ("42") and agerating from 30 to 32 ("16");
            // the offsets 14 and 10 skip each key plus one separator.
            formattedMessage.attributes.put("picmsg", str.substring(0, indexOf - 1));
            this.attributes.put("picmsg", str.substring(0, indexOf - 1));
            int length;
            if (indexOf2 != -1) {
                formattedMessage.attributes.put("agerating", str.substring(indexOf2 + 10, str.length() - 1));
                this.attributes.put("agerating", str.substring(indexOf2 + 10, str.length() - 1));
                length = indexOf2 - 1;
            } else {
                length = str.length() - 1;
            }
            formattedMessage.attributes.put("livecontentid", str.substring(indexOf + 14, length));
            this.attributes.put("livecontentid", str.substring(indexOf + 14, length));
        }
        return true;
    }

    @Override
    public void apply(Spannable spannable, int i, int i2) {
    }

    @Override
    public boolean isValueBased() {
        return true;
    }
}
