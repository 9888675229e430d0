package app.events;

import java.util.ArrayList;

import at.meldalin.quatscha.entities.ChatRoom;

/**
 * The rooms of one room list type (posted by ChatListManager).
 */
public class RoomListEvent {
    public final int listId;
    public final ArrayList<ChatRoom> rooms;

    public RoomListEvent(int listId, ArrayList<ChatRoom> rooms) {
        this.listId = listId;
        this.rooms = rooms;
    }
}
