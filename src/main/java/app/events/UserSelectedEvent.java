package app.events;

import at.meldalin.quatscha.entities.Profile;

/**
 * Another profile was swiped to in ProfileActivity.
 */
public class UserSelectedEvent {
    public final Profile user;

    public UserSelectedEvent(Profile user) {
        this.user = user;
    }
}
