/*
 * Holds one run of message text with the markup tags that cover it; every constructor goes through
 * the single-string one, so the tag list is never null and added tags are appended to any already
 * present.
 */
package app.chat.markup;

import java.util.ArrayList;
import java.util.List;

public class ChatMessage {
    String name;
    List<MarkupTag<?>> tags;

    public void addTags(List<MarkupTag<?>> list) {
        this.tags.addAll(list);
    }

    /**
     * Returns the live list, so changes made by callers change this message's tags.
     */
    public List<MarkupTag<?>> getTags() {
        return this.tags;
    }

    public String getText() {
        return this.name;
    }

    public void setText(String str) {
        this.name = str;
    }

    public ChatMessage(String str, List<MarkupTag<?>> list) {
        this(str);
        this.tags.addAll(list);
    }

    public ChatMessage(String str) {
        this.name = str;
        this.tags = new ArrayList();
    }

    public ChatMessage() {
        this("");
    }

    /**
     * A bold run "hi" renders as "[bold ]hi[/ bold ]", with the tags listed once before and once
     * after the text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (MarkupTag<?> markupTag : this.tags) {
            sb.append(markupTag.toString());
            sb.append(' ');
        }
        sb.append(']');
        sb.append(this.name);
        sb.append("[/ ");
        for (MarkupTag<?> markupTag2 : this.tags) {
            sb.append(markupTag2.toString());
            sb.append(' ');
        }
        sb.append(']');
        return sb.toString();
    }
}
