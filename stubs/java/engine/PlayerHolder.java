// Compile-only stand-in: the player whose analytics listener PlaybackMetricsRunnable attaches to.
package engine;

import metrics.MetricsSession;

public class PlayerHolder {
    public Analytics analytics;

    public static class Analytics {
        public Listener listener;
    }

    public static class Listener {
        public void attach(MetricsSession session) {}
    }
}
