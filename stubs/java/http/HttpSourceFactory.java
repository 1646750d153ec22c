// Stand-in for the media-player library: opens HTTP(S) connections for data sources.
package http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpSourceFactory {
    private static final int TIMEOUT_MS = 8000;

    public String userAgent;

    /** The stand-in does not use the arguments; it has fixed timeouts. */
    public HttpSourceFactory(int option, boolean flag) {
    }

    /** Connects and checks for a 2xx answer; blocks. */
    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
