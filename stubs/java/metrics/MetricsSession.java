// Compile-only stand-in: wraps a platform PlaybackSession for PlaybackMetricsRunnable's default branch.
package metrics;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public class MetricsSession {
    public final PlaybackSession session;

    public MetricsSession(Context context, PlaybackSession session) {
        this.session = session;
    }
}
