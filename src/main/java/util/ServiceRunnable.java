/*
 * Background job for RadioService, picked by kind. Kind 2 asks the station's stream for its
 * bitrate (icy-br) and current title (the first StreamTitle block) and hands both back to the
 * service's main-thread handler, tagged with the station and session they were read for.
 */
package util;

import app.ui.RadioServiceUpdateRunnable;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.qualezo.pl.RadioService;

public final class ServiceRunnable implements Runnable {
    public final RadioService service;
    public final String stationId;
    public final int sessionVersion;
    public final int kind;

    public ServiceRunnable(RadioService service, String stationId, int sessionVersion, int kind) {
        this.service = service;
        this.stationId = stationId;
        this.sessionVersion = sessionVersion;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 2) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(RadioService.streamUrl(stationId)).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setRequestProperty("User-Agent", RadioService.USER_AGENT);
            int bitrate = connection.getHeaderFieldInt("icy-br", 0);
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            String title = null;
            if (metaInt > 0) {
                // The first metadata block follows metaInt audio bytes: one length byte counting
                // 16-byte units, then text such as "StreamTitle='Artist - Song';" padded with zeros.
                DataInputStream input = new DataInputStream(connection.getInputStream());
                input.skipNBytes(metaInt);
                byte[] block = new byte[input.readUnsignedByte() * 16];
                input.readFully(block);
                String meta = new String(block, StandardCharsets.UTF_8).replace("\0", "");
                int start = meta.indexOf("StreamTitle='");
                if (start >= 0) {
                    start += "StreamTitle='".length();
                    int end = meta.indexOf("';", start);
                    title = meta.substring(start, end < 0 ? meta.length() : end).trim();
                }
            }
            service.handler.post(new RadioServiceUpdateRunnable(service, sessionVersion, stationId, bitrate, title));
        } catch (Exception ignored) {
            // No metadata: the station title stays.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
