package app.events;

/**
 * The partner userId has read the messages.
 */
public class MessageReadEvent {
    public int userId;
}
