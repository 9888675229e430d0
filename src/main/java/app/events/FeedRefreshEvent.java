package app.events;

/**
 * Asks FeedCache for the sorted thread list of one type; it answers with a ThreadListEvent.
 */
public class FeedRefreshEvent {
    public final int listType;

    public FeedRefreshEvent(int listType) {
        this.listType = listType;
    }
}
