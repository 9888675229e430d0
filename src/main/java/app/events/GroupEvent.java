package app.events;

/**
 * A group changed; reloadMembers asks to load its members again.
 */
public class GroupEvent {
    public int groupId;
    public boolean reloadMembers;
}
