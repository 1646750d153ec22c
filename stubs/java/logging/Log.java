// Compile-only stand-in: the media library's logger that PlaybackMetricsRunnable warns through.
package logging;

public final class Log {
    private Log() {}

    public static void warn(String tag, String message) {}
}
