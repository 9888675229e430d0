package app.events;

/**
 * Billing information changed (BillingInfoStore); screens showing premium state refresh.
 */
public class BillingEvent {
}
