// Stand-in for the media-player library: audio attributes.
package media;

public final class AudioConfig {
    public final int contentType;

    public AudioConfig(int contentType) {
        this.contentType = contentType;
    }
}
