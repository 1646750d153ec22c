/*
 * Runs one of two deferred jobs, picked by kind. The default branch opens a platform media metrics
 * playback session, can attach it to the player's analytics listener, and swaps its LogSessionId
 * into a shared MetricsHolder. Case 0 ends a light-colour request on MainActivity and shows its
 * status. The enabled flag and the two objects mean different things in each branch.
 */
package app.ui;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;

import pl.qualezo.pl.MainActivity;
import pl.qualezo.pl.RadioService;

import engine.PlayerHolder;
import logging.Log;
import metrics.MetricsHolder;
import metrics.MetricsSession;
import metrics.SessionIds;
import state.SessionHolder;
import util.Sessions;

public final class PlaybackMetricsRunnable implements Runnable {
    public final int kind;
    public final Context context;
    /**
     * In the default branch this decides whether the new session is attached to the analytics
     * listener; in case 0 it decides whether any text is shown.
     */
    public final boolean enabled;
    public final Object first;
    public final Object second;

    public PlaybackMetricsRunnable(Context context, boolean enabled, Object first, Object second, int kind) {
        this.kind = kind;
        this.context = context;
        this.enabled = enabled;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        Context context = this.context;
        boolean shouldNotify = this.enabled;
        Object value = this.first;
        Object extraValue = this.second;
        switch (this.kind) {
            default: {
                // Opens a platform media metrics session and binds its id to the holder.
                PlayerHolder holder = (PlayerHolder) value;
                MetricsHolder metrics = (MetricsHolder) extraValue;
                MediaMetricsManager mediaMetricsManager = (MediaMetricsManager) context.getSystemService(Context.MEDIA_METRICS_SERVICE);
                // getSystemService can return null here, and then no session is made and only a
                // warning is logged.
                MetricsSession playbackSession = mediaMetricsManager == null ? null : new MetricsSession(context, mediaMetricsManager.createPlaybackSession());
                if (playbackSession == null) {
                    Log.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    if (shouldNotify) {
                        holder.analytics.listener.attach(playbackSession);
                    }
                    LogSessionId sessionId = playbackSession.session.getSessionId();
                    // The lock on metrics makes releasing the old id and storing the new one a
                    // single step for any other code that locks the same holder.
                    synchronized (metrics) {
                        SessionHolder sessionHolder = metrics.sessionHolder;
                        LogSessionId oldSession = (LogSessionId) sessionHolder.sessionId;
                        // The previous id is released before it is replaced, so each newly created
                        // session releases the one it supersedes.
                        Sessions.release(SessionIds.toId(oldSession));
                        sessionHolder.sessionId = sessionId;
                    }
                }
                return;
            }
            case 0: {
                MainActivity mainActivity = (MainActivity) context;
                String haStatus = (String) value;
                String channel = (String) extraValue;
                // Cleared before the early return, so the next light request is allowed even when
                // nothing is displayed.
                mainActivity.lightRequestRunning = false;
                if (!shouldNotify || mainActivity.haDescriptionView == null) {
                    return;
                }
                // A null status means success, and a default message is built from the station
                // title looked up for channel.
                if (haStatus == null) {
                    String title = RadioService.getStationTitle(channel);
                    haStatus = "Ustawiono kolor dla " + title + ".";
                }
                mainActivity.haDescriptionView.setText(mainActivity.localize(haStatus));
            }
        }
    }
}
