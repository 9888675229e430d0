package app.events;

/**
 * Activity events changed; reload requested when reload is true (pushes post it without).
 */
public class RefreshEvent {
    public final boolean reload;

    public RefreshEvent() {
        this(false);
    }

    public RefreshEvent(boolean reload) {
        this.reload = reload;
    }
}
