package app.util;

import app.chat.markup.ChatMessage;
import app.chat.markup.FormattedMessage;
import app.chat.markup.MarkupTag;
import app.chat.markup.MessageType;
import app.chat.markup.UserTag;

import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a string using simple markup tags, i.e [b]test[/b], into a formatted
 * message. An optional leading "/type " prefix selects the message type.
 */
public class BbCodeParser
{
    /**
     * Matches an optional "/name " prefix followed by the body: "/x hi" gives group 2 "x" and
     * group 3 "hi". Without DOTALL, a message containing a line break fails matches(), so it keeps
     * the TEXT type and its prefix.
     */
    private static final Pattern typePrefixPattern = Pattern.compile("(/(.+?)\\s)?(.*)");
    /**
     * Matches text up to, but not including, the next '['. It matches the empty string when '['
     * comes first and fails when no '[' is left.
     */
    private static final Pattern textBeforeTagPattern = Pattern.compile(".*?(?=\\[)");
    /**
     * Group 1 is the tag name and group 3 the optional value after '='.
     */
    private static final Pattern openTagPattern = Pattern.compile("\\[([^/].*?)(=(.+?))?\\]");
    private static final Pattern closeTagPattern = Pattern.compile("\\[/(.+?)\\]");

    /**
     * Checks whether both lists have the same size and every tag of the first
     * list is a value-showing tag that is also contained in the second list.
     */
    private static boolean haveSameTags(List<MarkupTag<?>> tags1, List<MarkupTag<?>> tags2)
    {
        // Two untagged parts compare equal here, so adjacent untagged text merges.
        if (tags1.size() != tags2.size())
        {
            return false;
        }

        for (MarkupTag<?> tag : tags1)
        {
            // A tag without isShowValue() blocks merging, even when both lists hold it.
            if (tag.isShowValue() && tags2.contains(tag))
            {
                continue;
            } else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes empty parts, merges adjacent parts that have the same value-based
     * tags and appends a space if the last part carries a user tag.
     */
    private static void mergeAdjacentText(List<ChatMessage> parts)
    {
        ChatMessage last     = null;

        for (int i = 0; i < parts.size(); i++)
        {
            if (parts.get(i).getText() == null || parts.get(i).getText().length() == 0)
            {
                // Step back so that the element shifted into slot i is checked next.
                parts.remove(i--);
                continue;
            }

            if (last != null && haveSameTags(last.getTags(), parts.get(i).getTags()))
            {
                last.setText(last.getText() + parts.get(i).getText());
                parts.remove(i--);
            } else
            {
                last = parts.get(i);
            }
        }

        // A trailing untagged space is added only after a final user-tagged part.
        if (last != null)
        {
            for (MarkupTag<?> tag : last.getTags())
            {
                if (tag instanceof UserTag)
                {
                    parts.add(new ChatMessage(" "));
                    break;
                }
            }
        }

    }

    public static FormattedMessage parse(String message)
    {
        FormattedMessage doc = parseDocument(message);
        mergeAdjacentText(doc.getParts());
        return doc;

    }

    /**
     * Each tag, stray bracket or text segment adds one recursion level, so depth grows with the
     * number of brackets in the message.
     */
    private static void parseRecursive(String message, List<ChatMessage> parts,
            Stack<MarkupTag<?>> currentTags, FormattedMessage doc)
    {
        if (message.length() == 0)
        {
            return;
        }

        Matcher textMatcher = textBeforeTagPattern.matcher(message);

        if (textMatcher.lookingAt()) // if we find text before a tag, we add it
                                     // with the currently active tags
        {
            // This adds an empty part when '[' comes first. mergeAdjacentText removes it later.
            parts.add(new ChatMessage(textMatcher.group(), currentTags));
        } else
        {
            ChatMessage text = new ChatMessage(message);
            text.addTags(currentTags);

            parts.add(text);
            return;
        }

        // now we check again for a tag
        Matcher tagMatcher = openTagPattern.matcher(message);
        // The tag match starts right after the text, and lookingAt anchors it at the region start.
        tagMatcher.region(textMatcher.end(), message.length());
        if (tagMatcher.lookingAt()) // did we find a tag?
        {
            MarkupTag<?> tag = MarkupTag.fromName(tagMatcher.group(1));

            // Unknown tags, a value on a non-value tag, a missing value on a value-based tag and a
            // value that fails parsing are all emitted verbatim as text. Parsing then resumes
            // after the tag.
            if (tag != null) // do we know the tag?
            {
                if (tagMatcher.group(3) != null) // do we have a value?
                {
                    if (tag.isValueBased()) // is the tag value-based?
                    {
                        if (!tag.parse(tagMatcher.group(3), doc)) // can we
                                                                  // parse the
                                                                  // value?
                        {
                            // if not, we add it as plain text
                            parts.add(new ChatMessage(tagMatcher.group(), currentTags));
                            parseRecursive(message.substring(tagMatcher.end()), parts,
                                           currentTags, doc);
                            return;
                        }

                    } else // the tag has a value but the tag is not
                           // value-based, also invalid, convert to text
                    {
                        parts.add(new ChatMessage(tagMatcher.group(), currentTags));
                        parseRecursive(message.substring(tagMatcher.end()), parts, currentTags, doc);
                        return;
                    }
                } else if (tag.isValueBased()) // no value but value-based? this
                                               // is invalid
                {
                    parts.add(new ChatMessage(tagMatcher.group(), currentTags));
                    parseRecursive(message.substring(tagMatcher.end()), parts, currentTags, doc);
                    return;
                }

                // The tag applies to all following text until its close tag. Tags still open at
                // the end simply remain on the stack.
                currentTags.push(tag);
                parseRecursive(message.substring(tagMatcher.end()), parts, currentTags, doc);
            }

            else // tag not known, add plain text
            {
                parts.add(new ChatMessage(tagMatcher.group(), currentTags));
                parseRecursive(message.substring(tagMatcher.end()), parts, currentTags, doc);
            }

        } else // did not find a tag, check if we have a close tag then
        {
            tagMatcher = closeTagPattern.matcher(message);
            tagMatcher.region(textMatcher.end(), message.length());

            if (tagMatcher.lookingAt()) // did we find a close tag?
            {
                // Only the innermost open tag can be closed, and names are compared
                // case-insensitively.
                if (currentTags.size() > 0
                        && tagMatcher.group(1).equalsIgnoreCase(currentTags.peek().getName()))
                {
                    // we have a close tag and it is the latest one, lets remove
                    // it from the stack
                    currentTags.pop();
                    parseRecursive(message.substring(tagMatcher.end()), parts, currentTags, doc);
                } else
                {
                    // close tag does not match the latest open tag,
                    // add as plain text
                    parts.add(new ChatMessage("[/", currentTags));
                    // Only "[/" is emitted. The rest is parsed again, so an unmatched "[/x]"
                    // yields "[/" and then "x]" as ordinary text.
                    parseRecursive(message.substring(textMatcher.end() + 2), parts, currentTags, doc);

                }

            } else
            // no close tag found, meaning we have a simple, single [, add it as
            // plain text
            {
                parts.add(new ChatMessage("[", currentTags));
                // Skip just the single '[' and keep parsing after it.
                parseRecursive(message.substring(textMatcher.end() + 1), parts, currentTags,
                               doc);
            }

        }
    }

    private static MessageType findTagType(String name)
    {
        for (MessageType t : MessageType.values()) // enumerate available message
                                             // types
        {
            // Exact, case-sensitive match against each prefix; returns null if none fits.
            if (t.getPrefix().equals(name))
            {
                return t;
            }
        }
        return null;
    }

    private static FormattedMessage parseDocument(String message)
    {
        Matcher match        = typePrefixPattern.matcher(message);
        FormattedMessage doc = new FormattedMessage();
        doc.setType(MessageType.TEXT);

        if (match.matches() && match.group(2) != null)
        {
            MessageType type = findTagType(match.group(2));

            if (type != null) // only copy valid or known message types
            {
                doc.setType(type);
                // The prefix is stripped only for a known type. Otherwise the whole message,
                // prefix included, is parsed.
                message = match.group(3);
            }
        }

        parseRecursive(message, doc.getParts(), new Stack<MarkupTag<?>>(), doc);

        return doc;
    }

}
