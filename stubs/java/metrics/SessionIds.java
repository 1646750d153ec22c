// Compile-only stand-in: turns a LogSessionId into the id util.Sessions releases.
package metrics;

import android.media.metrics.LogSessionId;

public final class SessionIds {
    private SessionIds() {}

    public static String toId(LogSessionId sessionId) {
        return null;
    }
}
