/*
 * Marks a range as a user name by attaching the span from createSpan, built from that range's
 * text, with SPAN_INCLUSIVE_INCLUSIVE (18). Its value starts false with showValue off, and parse
 * sets it true.
 */
package app.chat.markup;

import android.text.Spannable;
import android.text.style.CharacterStyle;

public class UserTag extends MarkupTag<Boolean> {
    public UserTag() {
        super("user", Boolean.FALSE, false);
    }

    @Override
    public void apply(Spannable spannable, int i, int i2) {
        spannable.setSpan(createSpan(spannable.toString().substring(i, i2)), i, i2, 18);
    }

    @Override
    public boolean parse(String str, FormattedMessage formattedMessage) {
        this.value = Boolean.TRUE;
        return true;
    }

    public CharacterStyle createSpan(String str) {
        return new UserClickSpan(str);
    }

    @Override
    public boolean isValueBased() {
        return false;
    }
}
