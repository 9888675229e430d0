package app.model;

import app.billing.SessionManager;
import at.meldalin.quatscha.entities.Profile;
import stream.DataStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An activity event (a date or group activity offered by a user). Passed between screens as the
 * serializable extra "a.c.event".
 *
 * Wire layout: id, groupId int; title, time, description str; categoryId, locationId, gender,
 * minAge, maxAge, type, flags, status, myState, expireDays, interestCount, openInterestCount int;
 * interestsHidden, canExtend bool; unless compact: owner Profile(15199), n, n×Profile(15199)
 * teasers.
 */
public class ActivityEvent implements Serializable {

    public int id;
    public int groupId;
    public String title;
    public String time;
    public String description;
    public int categoryId;
    /** -2 means "no matter". */
    public int locationId;
    /** Bit 2 men, bit 4 women. */
    public int gender;
    public int minAge;
    public int maxAge;
    /** 0 pair event, 1 group event. */
    public int type;
    /** Bit 2 participants visible, bit 4 group accept. */
    public int flags;
    /** 0 active, 1 expired. */
    public int status;
    /** The own state towards the event: 2 requested, 3 accepted, 4 and 7 denied. */
    public int myState;
    public int expireDays;
    public int interestCount;
    public int openInterestCount;
    public boolean interestsHidden;
    public boolean canExtend;
    public Profile owner;
    public ArrayList<Profile> teasers = new ArrayList<Profile>();

    private ActivityEvent() {
    }

    /**
     * A compact record carries no owner and no teasers.
     */
    public ActivityEvent(DataStream in, boolean compact) throws IOException {
        this.id = in.readInt();
        this.groupId = in.readInt();
        this.title = in.readString();
        this.time = in.readString();
        this.description = in.readString();
        this.categoryId = in.readInt();
        this.locationId = in.readInt();
        this.gender = in.readInt();
        this.minAge = in.readInt();
        this.maxAge = in.readInt();
        this.type = in.readInt();
        this.flags = in.readInt();
        this.status = in.readInt();
        this.myState = in.readInt();
        this.expireDays = in.readInt();
        this.interestCount = in.readInt();
        this.openInterestCount = in.readInt();
        this.interestsHidden = in.readBoolean();
        this.canExtend = in.readBoolean();
        if (!compact) {
            this.owner = new Profile(15199, in);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                this.teasers.add(new Profile(15199, in));
            }
        }
    }

    public boolean isOwner() {
        return owner != null && owner.getUserId() == SessionManager.getInstance().getUserId();
    }

    public boolean isMale() {
        return (gender & 2) != 0;
    }

    public boolean isFemale() {
        return (gender & 4) != 0;
    }

    public boolean isGroupAccept() {
        return (flags & 4) != 0;
    }

    /**
     * Built from the create form and sent by ServerActions.
     */
    public static class ActivityEventBuilder {
        private final ActivityEvent event = new ActivityEvent();

        public ActivityEventBuilder() {
            event.id = -1;
            event.groupId = -1;
        }

        public ActivityEventBuilder setId(int id) {
            event.id = id;
            return this;
        }

        public ActivityEventBuilder setTitle(String title) {
            event.title = title;
            return this;
        }

        public ActivityEventBuilder setTime(String time) {
            event.time = time;
            return this;
        }

        public ActivityEventBuilder setDescription(String description) {
            event.description = description;
            return this;
        }

        public ActivityEventBuilder setCategoryId(int categoryId) {
            event.categoryId = categoryId;
            return this;
        }

        public ActivityEventBuilder setLocationId(int locationId) {
            event.locationId = locationId;
            return this;
        }

        public ActivityEventBuilder setGender(int gender) {
            event.gender = gender;
            return this;
        }

        public ActivityEventBuilder setMinAge(int minAge) {
            event.minAge = minAge;
            return this;
        }

        public ActivityEventBuilder setMaxAge(int maxAge) {
            event.maxAge = maxAge;
            return this;
        }

        public ActivityEventBuilder setEventType(int type) {
            event.type = type;
            return this;
        }

        public ActivityEventBuilder setFlags(int flags) {
            event.flags = flags;
            return this;
        }

        public ActivityEvent build() {
            return event;
        }
    }
}
