/*
 * Static argument check that rejects null with IllegalArgumentException.
 */
package app.gms;

public final class Preconditions {
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new IllegalArgumentException("null reference");
        }
    }
}
