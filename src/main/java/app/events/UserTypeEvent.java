package app.events;

/**
 * A user type was chosen (ProfileUserTypeChooserView).
 */
public class UserTypeEvent {
    public final int typeId;

    public UserTypeEvent(int typeId) {
        this.typeId = typeId;
    }
}
