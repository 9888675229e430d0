package app.measurement;

/**
 * A measurement hit, as a HitProvider dispatches it.
 */
public class Hit {
}
