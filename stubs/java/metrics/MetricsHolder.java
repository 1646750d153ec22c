// Compile-only stand-in: the holder whose session id PlaybackMetricsRunnable's default branch swaps.
package metrics;

import state.SessionHolder;

public class MetricsHolder {
    public SessionHolder sessionHolder;
}
