/*
 * Static forwarders to the methods of h0_2 with the same names and arguments. The class extends
 * i0_2.
 */
package x3;

import java.util.HashSet;
import java.util.Set;

public final class f0_2 extends i0_2 {

    public static <T> Set<T> b() {
        return h0_2.b();
    }

    public static <T> HashSet<T> c(T... elements) {
        return h0_2.c(elements);
    }

    public static <T> Set<T> d(T... elements) {
        return h0_2.d(elements);
    }

    public static <T> Set<T> f(T... elements) {
        return h0_2.f(elements);
    }
}
