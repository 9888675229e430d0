package app.events;

/**
 * The profile being edited is to be shown again.
 */
public class ProfileRefreshEvent {
}
