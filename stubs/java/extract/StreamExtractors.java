// Stand-in for the media-player library: the extractor set (a marker; the stream is raw PCM).
package extract;

public final class StreamExtractors {
}
