// Stand-in for the media-player library: makes stream sources for playlist items.
package source;

import android.support.v4.media.session.o_2;

import extract.StreamExtractors;

import media.MediaEntry;

public final class StreamSourceFactory {
    private final o_2 dataFactory;

    /** The stream is raw PCM, so the extractors are not used. */
    public StreamSourceFactory(o_2 dataFactory, StreamExtractors extractors) {
        this.dataFactory = dataFactory;
    }

    public StreamSource createMediaSource(MediaEntry entry) {
        return new StreamSource(entry, dataFactory);
    }
}
