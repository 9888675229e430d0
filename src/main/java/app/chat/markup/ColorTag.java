/*
 * Colors a range with a foreground color read from the tag's argument; parse must succeed first,
 * since apply unboxes the stored value.
 */
package app.chat.markup;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Pattern;

public class ColorTag extends MarkupTag<Integer> {
    public ColorTag() {
        super("col");
    }

    @Override
    public void apply(Spannable spannable, int i, int i2) {
        spannable.setSpan(new ForegroundColorSpan(this.value.intValue()), i, i2, 17);
    }

    @Override
    public boolean isValueBased() {
        return true;
    }

    @Override
    public boolean parse(String str, FormattedMessage formattedMessage) {
        // Six hex digits without '#' are accepted as a color too
        if (Pattern.compile("[\\da-fA-F]{6}").matcher(str).matches()) {
            str = "#" + str;
        }
        // Color.parseColor throws on unknown names or bad hex; any exception becomes a false
        // result and value stays as it was. For example "ff0000" becomes "#ff0000" and parses to
        // red.
        try {
            this.value = Integer.valueOf(Color.parseColor(str));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
