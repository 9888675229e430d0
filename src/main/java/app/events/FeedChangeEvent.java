package app.events;

/**
 * Pinned message threads of a role were updated (FeedCache).
 */
public class FeedChangeEvent {
    public final boolean pinned;
    public final int role;

    public FeedChangeEvent(boolean pinned, int role) {
        this.pinned = pinned;
        this.role = role;
    }
}
