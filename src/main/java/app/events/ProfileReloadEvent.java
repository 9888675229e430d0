package app.events;

/**
 * A profile tab fragment asks ProfileFragment to post the profile of userId again.
 */
public class ProfileReloadEvent {
    public final int userId;

    public ProfileReloadEvent(int userId) {
        this.userId = userId;
    }
}
