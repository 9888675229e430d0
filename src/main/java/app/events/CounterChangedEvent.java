package app.events;

/**
 * The notification counters changed.
 */
public class CounterChangedEvent {
}
