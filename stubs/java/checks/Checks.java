// Stand-in for the media-player library: argument and state checks.
package checks;

public final class Checks {
    private Checks() { }

    public static void checkState(boolean condition) {
        if (!condition) throw new IllegalStateException();
    }

    public static void checkArgument(boolean condition) {
        if (!condition) throw new IllegalArgumentException();
    }
}
