package app.events;

/**
 * A server-side list (ServerCache) was reloaded.
 */
public class ListChanged {
}
