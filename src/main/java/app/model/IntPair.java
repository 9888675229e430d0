/*
 * Mutable pair of two public ints, both starting at zero.
 */
package app.model;

public class IntPair {
    public int first;
    public int second;
}
