/*
 * Base for a named markup tag with an optional typed value: fromName picks the subclass for a tag
 * name, parse reads the tag's argument into value and may fill the message's attributes, and apply
 * marks a character range of a Spannable. equals and hashCode use only name and value, not
 * showValue.
 */
package app.chat.markup;

import android.text.Spannable;

public abstract class MarkupTag<T> {
    private String name;
    T value;
    private boolean showValue;

    public abstract void apply(Spannable spannable, int i, int i2);

    public abstract boolean isValueBased();

    public abstract boolean parse(String str, FormattedMessage formattedMessage);

    public MarkupTag(String str) {
        this(str, null);
    }

    public MarkupTag(String str, T t) {
        this(str, t, true);
    }

    /**
     * The shorter constructors default value to null and showValue to true.
     */
    public MarkupTag(String str, T t, boolean z) {
        this.name = str;
        this.value = t;
        this.showValue = z;
    }

    /**
     * bold, italic, col and user match in any case, but android and picmsg must match exactly; any
     * other name, or null, gives null, so callers must check the result.
     */
    public static MarkupTag<?> fromName(String str) {
        if ("bold".equalsIgnoreCase(str)) {
            return new BoldTag();
        }
        if ("italic".equalsIgnoreCase(str)) {
            return new ItalicTag();
        }
        if ("col".equalsIgnoreCase(str)) {
            return new ColorTag();
        }
        if ("user".equalsIgnoreCase(str)) {
            return new UserTag();
        }
        if ("android".equals(str)) {
            return new AndroidTag();
        }
        if ("picmsg".equals(str)) {
            return new PictureMessageTag();
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    public boolean isShowValue() {
        return this.showValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means tags of different subclasses are never equal, even with the
        // same name and value.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MarkupTag markupTag = (MarkupTag) obj;
        String str = this.name;
        if (str == null) {
            if (markupTag.name != null) {
                return false;
            }
        } else if (!str.equals(markupTag.name)) {
            return false;
        }
        T t = this.value;
        if (t == null) {
            if (markupTag.value != null) {
                return false;
            }
        } else if (!t.equals(markupTag.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        String str = this.name;
        // Computes (nameHash + 31) * 31 + valueHash with 0 for a null part; a null name and null
        // value give 961.
        int hashCode = ((str == null ? 0 : str.hashCode()) + 31) * 31;
        T t = this.value;
        if (t != null) {
            i = t.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        // A ColorTag holding red prints "col=-65536"; tags that are not value-based print only the
        // name.
        if (isValueBased()) {
            sb.append('=');
            sb.append(this.value);
        }
        return sb.toString();
    }
}
