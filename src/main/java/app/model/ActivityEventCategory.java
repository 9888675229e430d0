package app.model;

import stream.DataStream;

import java.io.IOException;

/**
 * A category of activity events. Bit 4 of flags: not offered as a filter, its description is shown
 * when it is picked.
 *
 * Wire layout: id int, name str, description str, flags int.
 */
public class ActivityEventCategory {

    public int id;
    public String name;
    public String description;
    public int flags;
    public int serverId;

    public ActivityEventCategory(int id, String name, String description, int flags, int serverId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.flags = flags;
        this.serverId = serverId;
    }

    public ActivityEventCategory(DataStream in, int serverId) throws IOException {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.flags = in.readInt();
        this.serverId = serverId;
    }
}
