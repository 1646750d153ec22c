// Compile-only stand-in: releases a metrics session id for PlaybackMetricsRunnable's default branch.
package util;

public final class Sessions {
    private Sessions() {}

    public static void release(String id) {}
}
