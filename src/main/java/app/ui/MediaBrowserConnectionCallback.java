package app.ui;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import pl.qualezo.pl.MainActivity;

public final class MediaBrowserConnectionCallback extends MediaBrowser.ConnectionCallback {
    public final MainActivity activity;

    public MediaBrowserConnectionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected() {
        MainActivity mainActivity = this.activity;
        // The controller is built from the session token the browser got on connect, so it can
        // only be created in this callback.
        mainActivity.mediaController = new MediaController(mainActivity, mainActivity.mediaBrowser.getSessionToken());
        mainActivity.setMediaController(mainActivity.mediaController);
        // The callback is registered before updateNowPlaying, so state changes after the first
        // refresh are delivered too.
        mainActivity.mediaController.registerCallback(mainActivity.mediaCallback);
        mainActivity.updateNowPlaying();
        if (mainActivity.visualizerEnabled) {
            mainActivity.showVisualizer();
        }
    }
}
