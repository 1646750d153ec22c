// Stand-in for the media-player library: the application-side player. Call it on the main
// thread; listener callbacks run there too.
package player;

import android.os.Handler;
import android.os.Looper;

import common.PlaybackException;
import common.PlayerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import media.PeriodInfo;
import media.WindowInfo;

import selection.SelectionResult;

import source.ShuffleOrder;
import source.StreamSourceFactory;

import util.LockManager;
import util.TimeUtil;

public final class AudioPlayer {
    public final LockManager wifiLockManager = new LockManager();
    public final LockManager wakeLockManager = new LockManager();
    public final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    public final StreamSourceFactory mediaSourceFactory;
    public final ArrayList<HolderSnapshot> mediaSourceHolders = new ArrayList<>();
    public final WindowInfo window = new WindowInfo();
    public final PeriodInfo period = new PeriodInfo();
    public final SelectionResult emptySelection = new SelectionResult();
    public final InternalPlayer internalPlayer;
    public PlaybackInfo playbackInfo = new PlaybackInfo(emptySelection);
    public ShuffleOrder shuffleOrder = new ShuffleOrder(new Random());
    public boolean lazyPreparation;
    public int pendingOperations;
    public int maskingWindowIndex = -1;
    public long maskingPositionMs;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean playWhenReady;
    private boolean released;

    public AudioPlayer(PlayerBuilder builder) {
        mediaSourceFactory = builder.sourceFactory.get();
        internalPlayer = new InternalPlayer(this, builder.renderers);
    }

    public static PlaybackInfo withPlaybackState(PlaybackInfo info, int playbackState) {
        PlaybackInfo copy = info.copy();
        copy.playbackState = playbackState;
        return copy;
    }

    /** Thread checks are not done by the stand-in. */
    public void checkThread() {
    }

    public int getPlaybackState() {
        return playbackInfo.playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Ready and playWhenReady only; the library's check also requires that playback is not
     * suppressed, and this stub has no suppression reason.
     */
    public boolean isPlaying() {
        return playbackInfo.playbackState == 3 && playWhenReady;
    }

    public int currentWindowIndex(PlaybackInfo info) {
        if (info.timeline.isEmpty()) return Math.max(0, maskingWindowIndex);
        return info.timeline.periodByUid(info.periodId.periodUid, period).windowIndex;
    }

    /**
     * The position never advances while playing in this stub: it is the masking position or the
     * stored positionUs, unlike the library's, which follows the playback clock.
     */
    public long positionUs(PlaybackInfo info) {
        return info.timeline.isEmpty() ? TimeUtil.msToUs(maskingPositionMs) : info.positionUs;
    }

    public long contentPosition(PlaybackInfo info) {
        return TimeUtil.usToMs(positionUs(info));
    }

    public long getCurrentPosition() {
        return contentPosition(playbackInfo);
    }

    /** Stores the info and reports state and isPlaying changes; the other arguments are unused. */
    public void updatePlaybackInfo(PlaybackInfo info, int operationAcks, boolean discontinuity,
            int discontinuityReason, long discontinuityPositionUs, int oldWindowIndex) {
        int oldState = playbackInfo.playbackState;
        boolean wasPlaying = isPlaying();
        playbackInfo = info;
        if (info.playbackState != oldState) {
            for (PlayerListener listener : listeners) listener.onPlaybackStateChanged(info.playbackState);
        }
        notifyIfPlayingChanged(wasPlaying);
    }

    /**
     * The reason is ignored and there is no playWhenReady-changed callback here; listeners hear
     * only the isPlaying refresh.
     */
    public void updatePlayWhenReady(int reason, boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        internalPlayer.setPlayWhenReady(playWhenReady);
        notifyIfPlayingChanged(wasPlaying);
    }

    /** Stops the player's threads and connection; no listener is called after this. */
    public void release() {
        released = true;
        internalPlayer.release();
    }

    private void notifyIfPlayingChanged(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing == wasPlaying) return;
        for (PlayerListener listener : listeners) listener.onNotificationRefresh(playing);
    }

    /** Runs a task on the main looper unless the player is released by then. */
    void post(Runnable task) {
        mainHandler.post(() -> {
            if (!released) task.run();
        });
    }

    /** Main thread: the player goes idle without a state callback, so the service keeps the error
     *  state that onConnectionLost sets. */
    void fail(PlaybackException error) {
        playbackInfo = withPlaybackState(playbackInfo.withError(error), 1);
        for (PlayerListener listener : listeners) listener.onConnectionLost(error);
    }
}
