package app.request;

/**
 * One consent checkbox of the privacy dialog as the user answered it. warnOnDecline asks for a
 * confirmation when the box is left unchecked; declineConfirmed records that it was given.
 */
public class ConsentItem {

    public int id;
    public boolean accepted;
    public boolean required;
    public boolean warnOnDecline;
    public boolean declineConfirmed;

    public ConsentItem(int id, boolean accepted, boolean required, boolean warnOnDecline) {
        this.id = id;
        this.accepted = accepted;
        this.required = required;
        this.warnOnDecline = warnOnDecline;
    }
}
