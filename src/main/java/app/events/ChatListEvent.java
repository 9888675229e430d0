package app.events;

/**
 * Asks ChatListManager for the room list of one type; it answers with a RoomListEvent.
 */
public class ChatListEvent {
    public final int type;

    public ChatListEvent(int type) {
        this.type = type;
    }
}
