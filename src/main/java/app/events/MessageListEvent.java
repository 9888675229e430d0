package app.events;

import java.util.ArrayList;

import at.meldalin.quatscha.entities.ChatEntry;

/**
 * The messages of one conversation: a private one (userId), a group (groupId) or a room (roomId; -1 asks rooms to refresh).
 */
public class MessageListEvent {
    public int userId;
    public int groupId;
    public int roomId;
    public ArrayList<ChatEntry> messages;
    public boolean loadingMore;
}
