package app.events;

/**
 * The news list changed (NewsManager).
 */
public class NewsChangedEvent {
}
