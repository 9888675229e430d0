/*
 * Static methods that pass their arguments unchanged to c0_2.a or to the methods of d0_2 with the
 * same names, and return the result. The class extends e0_2.
 */
package x3;

import java.util.HashMap;
import java.util.Map;

public final class a0_2 extends e0_2 {

    public static int a(int expectedSize) {
        return c0_2.a(expectedSize);
    }

    /**
     * e and f return raw HashMap and Map types, so callers get no element-type checks.
     */
    public static HashMap e(w3.d_2... pairs) {
        return d0_2.e(pairs);
    }

    public static Map f(w3.d_2... pairs) {
        return d0_2.f(pairs);
    }

    public static <K, V> Map<K, V> j(Iterable<? extends w3.d_2<? extends K, ? extends V>> pairs) {
        return d0_2.j(pairs);
    }

    public static <K, V> Map<K, V> l(Map<? extends K, ? extends V> map) {
        return d0_2.l(map);
    }

    public static <K, V> Map<K, V> n(Map<? extends K, ? extends V> map) {
        return d0_2.n(map);
    }
}
