/*
 * Keeps a message as an ordered list of text runs and builds one Spannable from them: the texts
 * are joined first, then each run's tags mark that run's slice. The attributes map is set by tags
 * whose parse stores key/value data.
 */
package app.chat.markup;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormattedMessage {
    public HashMap<String, String> attributes;
    List<ChatMessage> parts = new ArrayList();

    public Spannable toSpannable() {
        StringBuilder sb = new StringBuilder();
        for (ChatMessage chatMessage : this.parts) {
            sb.append(chatMessage.getText());
        }
        Spannable newSpannable = Spannable.Factory.getInstance().newSpannable(sb.toString());
        // i is the running start offset; runs "ab" and "cde" get the ranges 0 to 2 and 2 to 5.
        int i = 0;
        for (ChatMessage chatMessage2 : this.parts) {
            for (MarkupTag markupTag : chatMessage2.getTags()) {
                markupTag.apply(newSpannable, i, chatMessage2.getText().length() + i);
            }
            i += chatMessage2.getText().length();
        }
        return newSpannable;
    }

    public List<ChatMessage> getParts() {
        return this.parts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ChatMessage chatMessage : this.parts) {
            sb.append(chatMessage.toString());
        }
        return sb.toString();
    }

    public void setType(MessageType messageType) {
    }
}
