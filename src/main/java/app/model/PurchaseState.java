package app.model;

/**
 * State of a store purchase. The server and the purchase reports use the ordinals (0 purchased,
 * 1 canceled, 2 refunded), so the order must stay.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED
}
