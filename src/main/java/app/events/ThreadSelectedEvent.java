package app.events;

/**
 * The selected chat room (roomId, -1 for none).
 */
public class ThreadSelectedEvent {
    public final int roomId;

    public ThreadSelectedEvent(int roomId) {
        this.roomId = roomId;
    }
}
