package app.layout;

// Case index per TraversalDirection ordinal, used by switches over that enum.
public final class LayoutOrientationMap {
    public static final int[] TRAVERSAL_DIRECTION_CASES = new int[TraversalDirection.values().length];

    static {
        // Directions not assigned here stay 0, which matches no case label.
        TRAVERSAL_DIRECTION_CASES[TraversalDirection.TOP_DOWN.ordinal()] = 1;
        TRAVERSAL_DIRECTION_CASES[TraversalDirection.BOTTOM_UP.ordinal()] = 2;
    }
}
