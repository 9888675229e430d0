package app.events;

/**
 * A new push registration id is there; it is sent to the server again.
 */
public class ReconnectEvent {
}
