// Stand-in for the media-player library: a progressive stream read over HTTP.
package source;

import android.support.v4.media.session.o_2;

import java.io.IOException;
import java.net.HttpURLConnection;

import media.MediaEntry;

public final class StreamSource {
    public final MediaEntry entry;
    private final o_2 dataFactory;

    StreamSource(MediaEntry entry, o_2 dataFactory) {
        this.entry = entry;
        this.dataFactory = dataFactory;
    }

    /** Opens the item's URL; blocks, so call it off the main thread. */
    public HttpURLConnection open() throws IOException {
        return dataFactory.open(entry.url);
    }
}
