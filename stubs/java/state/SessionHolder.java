// Compile-only stand-in: holds the LogSessionId of PlaybackMetricsRunnable's default branch.
package state;

public class SessionHolder {
    public Object sessionId;
}
