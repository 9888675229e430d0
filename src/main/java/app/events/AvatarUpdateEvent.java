package app.events;

import at.meldalin.quatscha.entities.Profile;

/**
 * A flag of a listed user was changed by an action: kind 2 friend (verified), 22 blocked
 * (favorite), 50 poked (pinned), 100 recommended, 296 activity event invite state. Lists copy the
 * change onto their own copy of that user with applyTo.
 */
public class AvatarUpdateEvent {
    public final int kind;
    public final Profile profile;

    public AvatarUpdateEvent(int kind, Profile profile) {
        this.kind = kind;
        this.profile = profile;
    }

    public int getUserId() {
        return profile.getUserId();
    }

    /**
     * True for every flag change of a user.
     */
    public boolean isChanged() {
        return profile != null;
    }

    /**
     * A friend was added.
     */
    public boolean isAvatarAdded() {
        return kind == 2 && profile.isVerified();
    }

    /**
     * A friend was removed.
     */
    public boolean isAvatarRemoved() {
        return kind == 2 && !profile.isVerified();
    }

    public void applyTo(Profile target) {
        if (target == null || target == profile) {
            return;
        }
        switch (kind) {
        case 2:
            target.setVerified(profile.isVerified());
            break;
        case 22:
            target.setFavorite(profile.isFavorite());
            break;
        case 50:
            target.setPinned(profile.isPinned());
            break;
        case 100:
            target.setRecommended(profile.isRecommended());
            break;
        }
    }
}
