/*
 * Forwards player events to RadioService by updating its shared fields, starting a metadata thread
 * when playback becomes ready, and refreshing its state and notification.
 */
package app.ui;

import android.media.session.PlaybackState;

import common.PlaybackException;
import common.PlayerListener;

import pl.qualezo.pl.RadioService;

import util.ServiceRunnable;

public final class RadioServiceCallbacks implements PlayerListener {
    public final RadioService service;

    public RadioServiceCallbacks(RadioService service) { this.service = service; }

    @Override public final void onVolumeChanged(int sessionId) {
        // The id goes into a static field shared by the service class before the equalizer is
        // applied to it.
        RadioService.audioSessionId = sessionId;
        service.applyEqualizer(sessionId);
    }

    @Override public final void onPlaybackStateChanged(int playbackState) {
        // 2: buffering, 3: ready
        service.isBuffering = playbackState == 2;
        // Only the ready state with playWhenReady set starts the thread; the station id and
        // session version are read here on the callback thread and passed in.
        if (playbackState == 3 && service.player != null && service.player.getPlayWhenReady()) {
            String stationId = service.stationId;
            int version = service.sessionVersion;
            new Thread(new ServiceRunnable(service, stationId, version, 2), "radio-metadata").start();
        }
        // Runs on every state change, including buffering, so the shown state follows isBuffering.
        RadioService.updatePlayerState(service);
    }

    @Override public final void onConnectionLost(PlaybackException error) {
        service.isBuffering = false;
        service.isPlaying = false;
        service.stationTitle = "Brak połączenia — naciśnij Odtwórz";
        service.updateMetadata();
        service.setPlaybackState(PlaybackState.STATE_ERROR);
        service.updateNotification();
        // Passing false leaves foreground mode but keeps the error notification visible.
        service.stopForeground(false);
        // Runs after the error state and notification are set.
        service.rescheduleIdleStop();
    }

    @Override public final void onNotificationRefresh(boolean shouldRefreshNotification) {
        RadioService.updatePlayerState(service);
    }
}
