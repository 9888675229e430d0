package app.events;

/**
 * Something in a chat room conversation changed; the room info is requested again.
 */
public class ConversationEvent {
}
