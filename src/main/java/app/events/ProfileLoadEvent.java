package app.events;

/**
 * The user id ProfileFragment now shows; its tab fragments follow it.
 */
public class ProfileLoadEvent {
    public final int userId;

    public ProfileLoadEvent(int userId) {
        this.userId = userId;
    }
}
