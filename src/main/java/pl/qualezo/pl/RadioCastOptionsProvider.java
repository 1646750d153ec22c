/*
 * Builds the cast configuration for this app from fixed values and the static defaults on
 * CastOptions. It supplies no extra session providers.
 */
package pl.qualezo.pl;

import android.content.Context;

import com.google.android.gms.internal.cast.u_2;

import java.util.ArrayList;
import java.util.List;

import app.timed.CastMediaOptions;

import app.cast.CastOptions;
import app.cast.NotificationOptions;
import app.cast.PlaybackOptions;

import app.audio.AudioState;

public final class RadioCastOptionsProvider {
    public CastOptions getCastOptions(Context context) {
        ArrayList list = new ArrayList<>();
        CastMediaOptions castMediaOptions = new CastMediaOptions();
        ArrayList list1 = new ArrayList<>();
        AudioState audioState = CastOptions.defaultAudioState;
        // Fails fast with a NullPointerException if the shared default audio state is missing,
        // because CastOptions receives it directly.
        if (audioState == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        PlaybackOptions playbackOptions = CastOptions.defaultPlaybackOptions;
        NotificationOptions notificationOptions = CastOptions.defaultNotificationOptions;
        return new CastOptions("CC1AD845", list, false, castMediaOptions, true, audioState, true, 0.05000000074505806d, false, false, false, list1, true, false, playbackOptions, notificationOptions, false, false);
    }

    public List<u_2> getAdditionalSessionProviders(Context context) {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
}
