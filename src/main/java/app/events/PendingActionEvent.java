package app.events;

/**
 * The feed caches are loaded; pending launch actions can run now.
 */
public class PendingActionEvent {
}
