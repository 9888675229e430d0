package app.events;

/**
 * The online state of a group's members was read; expanded tells whether the list is open.
 */
public class GroupOnlineEvent {
    public int groupId;
    public boolean expanded;
}
