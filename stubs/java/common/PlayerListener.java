// Stand-in for the media-player library: player events, delivered on the main looper.
package common;

public interface PlayerListener {
    void onVolumeChanged(int audioSessionId);

    void onPlaybackStateChanged(int playbackState);

    void onConnectionLost(PlaybackException error);

    void onNotificationRefresh(boolean isPlaying);
}
