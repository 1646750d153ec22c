/*
 * Builds a preference key from a prefix and an index, e.g. c(2, "eq-") is "eq-2".
 */
package android.support.v4.media;

public final class c {
    private c() {}

    public static String c(int i, String prefix) {
        return prefix + i;
    }
}
