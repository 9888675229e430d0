package app.events;

/**
 * Cached message threads were cleared; unread counters are read again.
 */
public class CacheClearedEvent {
}
