package app.model;

import at.meldalin.quatscha.entities.Profile;
import stream.DataStream;

import java.io.IOException;

/**
 * A user listed with an activity event: the profile, the user's invite state towards the event
 * (2 pending, 3 accepted, 4 rejected) and the event's id.
 */
public class ConnectionUser extends Profile {

    public int state;
    public int activityEventId;

    public ConnectionUser(int requestType, DataStream stream) throws IOException {
        super(requestType, stream);
    }
}
