package app.events;

/**
 * Posted (sticky) when a login ends: failed with the server's message, or success.
 */
public class SessionEvent {
    public final boolean failed;
    public final String message;

    public SessionEvent(boolean failed, String message) {
        this.failed = failed;
        this.message = message;
    }
}
