/*
 * Exposes an ElementSource as an Iterable by delegating to IterableSupport.asIterable.
 */
package iterables;

public final class IterableHelper extends IterableSupport {
    public static <T> Iterable<T> toIterable(ElementSource<? extends T> source) {
        return IterableSupport.asIterable(source);
    }
}
