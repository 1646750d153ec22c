// Stand-in for the media-player library: wraps a source while its timeline is unknown.
package source;

public final class MaskingSource {
    public final StreamSource source;

    /** Preparation is never lazy in the stand-in. */
    public MaskingSource(StreamSource source, boolean lazy) {
        this.source = source;
    }
}
