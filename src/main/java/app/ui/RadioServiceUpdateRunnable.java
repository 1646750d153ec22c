/*
 * Applies a stream update to RadioService, but only when it still matches the service's session
 * and station. It then stores the bandwidth, replaces the title only with a non-empty one, and
 * refreshes the metadata and the notification.
 */
package app.ui;

import pl.qualezo.pl.RadioService;

public final class RadioServiceUpdateRunnable implements Runnable {
    public final RadioService service;
    public final int sessionId;
    public final String url;
    public final int quality;
    public final String title;

    public RadioServiceUpdateRunnable(RadioService service, int sessionId, String url, int quality, String title) {
        this.service = service;
        this.sessionId = sessionId;
        this.url = url;
        this.quality = quality;
        this.title = title;
    }

    @Override
    public void run() {
        RadioService radioService = this.service;
        int expectedSessionId = this.sessionId;
        String stationId = this.url;
        int bandwidth = this.quality;
        String streamTitle = this.title;
        // Ignores results that belong to an older session or another station.
        if (expectedSessionId != radioService.sessionVersion || !stationId.equals(radioService.stationId)) {
            return;
        }
        // This writes a static field, so the value is shared by all RadioService instances rather
        // than kept on this one.
        RadioService.seekPosition = bandwidth;
        // A null or empty title keeps the title that was there before.
        if (streamTitle != null && !streamTitle.isEmpty()) {
            radioService.stationTitle = streamTitle;
        }
        radioService.updateMetadata();
        radioService.updateNotification();
    }
}
