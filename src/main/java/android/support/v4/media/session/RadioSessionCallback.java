/*
 * RadioService's media session callback: transport controls and media buttons from controllers.
 * Skipping either way toggles between the two stations.
 */
package android.support.v4.media.session;

import android.media.session.MediaSession;
import android.os.Bundle;

import pl.qualezo.pl.RadioService;

/**
 * Each controller command is passed straight to the RadioService given at construction.
 */
public final class RadioSessionCallback extends MediaSession.Callback {
    public final int kind;
    public final RadioService service;

    public RadioSessionCallback(int kind, RadioService service) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * Play resumes whatever station id the service holds now, not one chosen by the controller.
     */
    @Override public void onPlay() { service.startPlayback(service.stationId); }

    @Override public void onPause() { service.pausePlayback(); }

    @Override public void onStop() { service.stopPlayback(); }

    /**
     * The media id is used unchanged as the station id, and extras are ignored.
     */
    @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { service.startPlayback(mediaId); }

    @Override public void onSkipToNext() { service.startPlayback(otherStation()); }

    @Override public void onSkipToPrevious() { service.startPlayback(otherStation()); }

    private String otherStation() {
        // With stationId "dubstep" this gives "chillstep"; any other value, null included, gives
        // "dubstep", so next and previous both flip between the two stations.
        return "dubstep".equals(service.stationId) ? "chillstep" : "dubstep";
    }
}
