package response;

import at.meldalin.quatscha.entities.ChatEntry;

import java.util.ArrayList;

/**
 * A page of chat entries loaded from the server (thread or group history), with the counts that
 * follow it.
 */
public class ItemResult {

    /** -1 for a thread page, -2 for a group page. */
    public int cursor;
    public boolean hasMore;
    public boolean extra;
    public int totalCount;
    public int unreadCount;
    public int offset;
    public int requestGroup;
    private ArrayList<ChatEntry> items;

    public void setItems(ArrayList<ChatEntry> items) {
        this.items = items;
    }

    public ArrayList<ChatEntry> getItems() {
        return items;
    }
}
