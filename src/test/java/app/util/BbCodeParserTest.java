/*
 * Robolectric tests of BbCodeParser: known tags are removed from the text and become spans over
 * their content, while malformed or unknown tags stay in the text as written.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.markup.UserClickSpan;

/** Chat lines are shown as the spans BbCodeParser makes from their markup. */
@RunWith(RobolectricTestRunner.class)
public class BbCodeParserTest {

    @Test
    public void markedUpLineBecomesPlainTextWithSpans() {
        Spannable s = BbCodeParser.parse("hi [bold]big[/bold] [col=#ff0000]red [italic]it[/italic][/col] [user]anna[/user]")
                .toSpannable();

        // a user name at the end gets a space after it, so the next typed text does not join the name
        assertEquals("hi big red it anna ", s.toString());
        // The assertions expect exactly two style spans, bold first and italic second.
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals("big", s.subSequence(s.getSpanStart(styles[0]), s.getSpanEnd(styles[0])).toString());
        assertEquals(Typeface.ITALIC, styles[1].getStyle());
        assertEquals("it", s.subSequence(s.getSpanStart(styles[1]), s.getSpanEnd(styles[1])).toString());
        ForegroundColorSpan[] colours = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        // #ff0000 matches Color.RED.
        assertEquals(Color.RED, colours[0].getForegroundColor());
        // The colour may come as one span or several around the nested italic. The check runs from
        // the first colour span's start to the last one's end.
        assertEquals("red it", s.subSequence(s.getSpanStart(colours[0]), s.getSpanEnd(colours[colours.length - 1])).toString());
        UserClickSpan[] users = s.getSpans(0, s.length(), UserClickSpan.class);
        assertEquals(1, users.length);
        assertEquals("anna", s.subSequence(s.getSpanStart(users[0]), s.getSpanEnd(users[0])).toString());
    }

    @Test
    public void malformedTagsStayAsText() {
        // An unreadable colour value, an unknown tag, an unmatched closing tag and a trailing "["
        // are all kept as text, and none of them makes a span.
        Spannable s = BbCodeParser.parse("a [col=nocolour]b[/col] [foo]c [/bold]d [").toSpannable();

        assertEquals("a [col=nocolour]b[/col] [foo]c [/bold]d [", s.toString());
        assertEquals(0, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
        assertEquals(0, s.getSpans(0, s.length(), StyleSpan.class).length);

        // a one-letter unknown tag stays as text and leaves the next tag working
        Spannable one = BbCodeParser.parse("[x] [bold]b[/bold]").toSpannable();
        // The one-letter tag keeps its text, while the bold tag after it is still parsed into 1
        // span.
        assertEquals("[x] b", one.toString());
        assertEquals(1, one.getSpans(0, one.length(), StyleSpan.class).length);
    }
}
