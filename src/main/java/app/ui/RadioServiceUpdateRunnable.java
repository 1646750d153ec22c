/*
 * Applies a stream update to RadioService, but only when it still matches the service's session
 * and station. It then stores the bitrate, replaces the title only with a non-empty one, and
 * refreshes the metadata and the notification.
 */
package app.ui;

import pl.qualezo.pl.RadioService;

public final class RadioServiceUpdateRunnable implements Runnable {
    public final RadioService service;
    public final int sessionVersion;
    public final String stationId;
    public final int bitrate;
    public final String title;

    public RadioServiceUpdateRunnable(RadioService service, int sessionVersion, String stationId, int bitrate, String title) {
        this.service = service;
        this.sessionVersion = sessionVersion;
        this.stationId = stationId;
        this.bitrate = bitrate;
        this.title = title;
    }

    @Override
    public void run() {
        // Ignores results that belong to an older session or another station.
        if (sessionVersion != service.sessionVersion || !stationId.equals(service.stationId)) {
            return;
        }
        // This writes a static field, so the value is shared by all RadioService instances rather
        // than kept on this one.
        RadioService.bitrate = bitrate;
        // A null or empty title keeps the title that was there before.
        if (title != null && !title.isEmpty()) {
            service.stationTitle = title;
        }
        service.updateMetadata();
        service.updateNotification();
    }
}
