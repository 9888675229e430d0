package app.events;

/**
 * Height of a profile tab's content (value) for the tab at index 0..2, posted by BaseProfileFragment
 * and recorded by ProfileFragment to clamp its scroll.
 */
public class TabScrollEvent {
    public final int index;
    public final int value;

    public TabScrollEvent(int index, int value) {
        this.index = index;
        this.value = value;
    }
}
