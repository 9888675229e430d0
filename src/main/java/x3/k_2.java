/*
 * Collects static helpers in one class. Each method passes its arguments unchanged to the method
 * of the same name on u_2, l_2, m_2, n_2 or q_2, returns that result, and adds no logic. Callers
 * can reach all of these methods through k_2 alone. Empty or null input is handled however the
 * target handles it.
 */
package x3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class k_2 extends u_2 {

    public static <T> List<T> A(Collection<? extends T> collection, T element) {
        return u_2.A(collection, element);
    }

    /**
     * The random source, a d4.c_2, is passed through as it is.
     */
    public static <T> T B(Collection<? extends T> collection, d4.c_2 random) {
        return u_2.B(collection, random);
    }

    public static <T> T C(Iterable<? extends T> iterable) {
        return u_2.C(iterable);
    }

    public static <T> List<T> E(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return u_2.E(iterable, comparator);
    }

	public static <T> List<T> G(Iterable<? extends T> iterable) {
		return u_2.G(iterable);
	}

    public static <T> List<T> I(Collection<? extends T> collection) {
        return u_2.I(collection);
    }

    public static <T> Set<T> J(Iterable<? extends T> iterable) {
        return u_2.J(iterable);
    }

    public static <T> Set<T> K(Iterable<? extends T> iterable) {
        return u_2.K(iterable);
    }

    /**
     * b goes to l_2; c, e, g and i go to m_2; j goes to n_2; k and l go to q_2. Every other method
     * goes to u_2, which this class extends.
     */
    public static <T> List<T> b(T element) {
        return l_2.b(element);
    }

    public static <T> ArrayList<T> c(T... elements) {
        return m_2.c(elements);
    }

    public static <T> List<T> e() {
        return m_2.e();
    }

    public static <T> List<T> g(T... elements) {
        return m_2.g(elements);
    }

    /**
     * i takes and returns nothing, so whatever it does happens inside m_2.i.
     */
    public static void i() {
        m_2.i();
    }

    public static <T> int j(Iterable<? extends T> iterable, int length) {
        return n_2.j(iterable, length);
    }

    /**
     * k requires elements that are Comparable to their own type or a supertype, while l takes an
     * explicit Comparator instead.
     */
    public static <T extends Comparable<? super T>> void k(List<T> destinationList) {
        q_2.k(destinationList);
    }

    public static <T> void l(List<T> destinationList, Comparator<? super T> comparator) {
        q_2.l(destinationList, comparator);
    }

    public static <T> boolean n(Iterable<? extends T> iterable, T element) {
        return u_2.n(iterable, element);
    }

    public static <T> List<T> q(Iterable<? extends T> iterable) {
        return u_2.q(iterable);
    }

    public static <T> T s(List<? extends T> list) {
        return u_2.s(list);
    }

    /**
     * Passes all nine arguments in the same order. Because it declares IOException, callers must
     * catch the exception or declare it themselves.
     */
    public static String w(Iterable iterable,
                           CharSequence separator,
                           CharSequence prefix,
                           CharSequence postfix,
                           int limit,
                           CharSequence truncated,
                           b4.l_2 transform,
                           int mask,
                           Object marker) throws IOException {
        return u_2.w(iterable, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static <T> T x(List<? extends T> list) {
        return u_2.x(list);
    }

    public static <T> List<T> y(Iterable<? extends T> iterable, Iterable<? extends T> list) {
        return u_2.y(iterable, list);
    }

    public static <T> List<T> z(Collection<? extends T> collection, Iterable<? extends T> list) {
        return u_2.z(collection, list);
    }
}
