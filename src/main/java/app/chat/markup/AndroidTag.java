/*
 * Parses a semicolon-separated list of key=value pairs into the tag's own map and into a new
 * attribute map on the message, replacing any earlier one; applying the tag adds no span.
 */
package app.chat.markup;

import android.text.Spannable;

import java.util.HashMap;

public class AndroidTag extends MarkupTag<String> {
    private HashMap<String, String> attributes;

    public AndroidTag() {
        super("android");
    }

    @Override
    public boolean parse(String str, FormattedMessage formattedMessage) {
        String[] split = str.split(";");
        formattedMessage.attributes = new HashMap<>(split.length);
        this.attributes = new HashMap<>(split.length);
        for (String str2 : split) {
            // Entries without '=' are skipped, and for "a=b=c" only a→b is stored; a repeated key
            // keeps its last value.
            String[] split2 = str2.split("=");
            if (split2.length < 2) {
                continue;
            }
            this.attributes.put(split2[0], split2[1]);
            formattedMessage.attributes.put(split2[0], split2[1]);
        }
        this.value = "Test";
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
