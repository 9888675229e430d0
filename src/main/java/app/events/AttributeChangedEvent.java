package app.events;

/**
 * A profile attribute was edited: its id and new value; byUser when the user changed it.
 */
public class AttributeChangedEvent {
    public final int attributeId;
    public final Object value;
    public boolean byUser;

    public AttributeChangedEvent(int attributeId, Object value) {
        this.attributeId = attributeId;
        this.value = value;
    }
}
