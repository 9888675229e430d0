package app.model;

import stream.DataStream;

import java.io.IOException;

/**
 * A language a chat server offers.
 *
 * Wire layout: index int, name str, abbreviation str.
 */
public class Language {

    public int serverId;
    public int index;
    public String name;
    public String abbreviation;

    public Language(DataStream in, int serverId) throws IOException {
        this.serverId = serverId;
        this.index = in.readInt();
        this.name = in.readString();
        this.abbreviation = in.readString();
    }
}
