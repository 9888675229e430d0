/*
 * Marks a range bold with StyleSpan(Typeface.BOLD) and SPAN_INCLUSIVE_EXCLUSIVE (17); the tag has
 * no real value, so parse ignores its argument and always succeeds.
 */
package app.chat.markup;

import android.text.Spannable;
import android.text.style.StyleSpan;

public class BoldTag extends MarkupTag<Boolean> {
    public BoldTag() {
        super("bold");
        this.value = Boolean.TRUE;
    }

    @Override
    public void apply(Spannable spannable, int i, int i2) {
        spannable.setSpan(new StyleSpan(1), i, i2, 17);
    }

    @Override
    public boolean parse(String str, FormattedMessage formattedMessage) {
        this.value = Boolean.TRUE;
        return true;
    }

    @Override
    public boolean isValueBased() {
        return false;
    }
}
