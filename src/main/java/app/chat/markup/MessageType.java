/*
 * Lists chat message kinds, each with a fixed prefix returned by getPrefix; several kinds share
 * the empty prefix and SYSTEM and INVITATION share the same text, so a prefix does not identify a
 * kind.
 */
package app.chat.markup;

public enum MessageType {
    TEXT(""),
    WHISPER("<username>"),
    SCREAM("s"),
    YODEL("y"),
    BLUBBER("bl"),
    WHINE("wh"),
    THINK("th"),
    MIMBLE("mi"),
    EXULT("ex"),
    SING("si"),
    YAWN("ya"),
    LAUGH("la"),
    GRIN("gr"),
    ASK("as"),
    VIP("vip"),
    SYSTEM("<no command available>"),
    INVITATION("<no command available>"),
    GROUP(""),
    GROUPSYSTEM("");
    
    private final String prefix;

    MessageType(String str) {
        this.prefix = str;
    }

    public String getPrefix() {
        return this.prefix;
    }
}
