/*
 * Static forwarders: a and b call g_2, and the rest call h_2, which this class extends. Each
 * passes the array, and for d also the element, unchanged and returns the result.
 */
package x3;

import java.util.HashSet;
import java.util.List;

public final class d_2 extends h_2 {

	public static <T> List<T> a(T[] array) {
		return g_2.a(array);
	}

    public static <T> void b(T[] array) {
        g_2.b(array);
    }

    public static <T> boolean d(T[] array, T element) {
        return h_2.d(array, element);
    }

    public static int e(int[] array) {
        return h_2.e(array);
    }

    public static char g(char[] array) {
        return h_2.g(array);
    }

    public static <T> T h(T[] array) {
        return h_2.h(array);
    }

    public static <T> HashSet<T> j(T[] array) {
        return h_2.j(array);
    }

    public static <T> List<T> k(T[] array) {
        return h_2.k(array);
    }
}
