/*
 * Null-safe equality of two objects.
 */
package util;

public final class ObjectEquality {
    private ObjectEquality() {}

    // True when both are null, or when a is not null and a.equals(b).
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
