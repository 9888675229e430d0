package app.events;

/**
 * The own profile changed.
 */
public class ProfileChangedEvent {
}
