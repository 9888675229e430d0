package app.events;

/**
 * The partner userId is writing (visible) or stopped.
 */
public class MessageStatusEvent {
    public int userId;
    public boolean visible;
}
