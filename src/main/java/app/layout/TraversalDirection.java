package app.layout;

/**
 * Direction of a layout traversal; LayoutOrientationMap gives each its switch case.
 */
public enum TraversalDirection {
    TOP_DOWN,
    BOTTOM_UP
}
