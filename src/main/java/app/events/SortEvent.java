package app.events;

/**
 * The sort mode and category filter chosen in EventSortDialog for the activity event lists.
 */
public class SortEvent {
    public final int sort;
    public final int filter;

    public SortEvent(int sort, int filter) {
        this.sort = sort;
        this.filter = filter;
    }
}
