package app.events;

/**
 * The server sent update information (SessionInitRequest).
 */
public class UpdateEvent {
}
