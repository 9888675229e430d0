package app.model;

import stream.DataStream;

import java.io.IOException;

/**
 * A location (region) of a chat server.
 *
 * Wire layout: id int, name str, code str.
 */
public class Location {

    public int serverId;
    public int id;
    public String name;
    /** The short name shown next to a profile. */
    public String code;

    public Location(int serverId, int id, String name, String code) {
        this.serverId = serverId;
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public Location(DataStream in, int serverId) throws IOException {
        this.serverId = serverId;
        this.id = in.readInt();
        this.name = in.readString();
        this.code = in.readString();
    }
}
