package app.events;

/**
 * The state of an activity event participation changed (true: reload the lists).
 */
public class ConnectionStateEvent {
    public final boolean connected;

    public ConnectionStateEvent(boolean connected) {
        this.connected = connected;
    }
}
