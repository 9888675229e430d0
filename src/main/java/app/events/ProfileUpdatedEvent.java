package app.events;

import at.meldalin.quatscha.entities.Profile;

/**
 * The loaded profile of a user, posted by ProfileFragment for its tab fragments.
 */
public class ProfileUpdatedEvent {
    public final int userId;
    public final Profile profile;

    public ProfileUpdatedEvent(int userId, Profile profile) {
        this.userId = userId;
        this.profile = profile;
    }
}
