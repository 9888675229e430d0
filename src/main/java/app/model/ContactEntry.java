package app.model;

/**
 * A category of user-generated content (a qzcategories row). Id -1012 is the favorites category.
 */
public class ContactEntry {

    public int serverId;
    public int id;
    public String name;
    public boolean notify;

    public ContactEntry(int serverId, int id, String name, boolean notify) {
        this.serverId = serverId;
        this.id = id;
        this.name = name;
        this.notify = notify;
    }
}
