/*
 * Marks a range italic with StyleSpan(Typeface.ITALIC) and SPAN_INCLUSIVE_EXCLUSIVE (17); the tag
 * has no real value, so parse ignores its argument and always succeeds.
 */
package app.chat.markup;

import android.text.Spannable;
import android.text.style.StyleSpan;

public class ItalicTag extends MarkupTag<Boolean> {
    public ItalicTag() {
        super("italic");
        this.value = Boolean.TRUE;
    }

    @Override
    public void apply(Spannable spannable, int i, int i2) {
        spannable.setSpan(new StyleSpan(2), i, i2, 17);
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
