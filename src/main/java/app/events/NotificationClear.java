package app.events;

/**
 * Hides the in-app notification that is shown.
 */
public class NotificationClear {
}
