// Stand-in for the media-player library: a playlist item.
package media;

public final class MediaEntry {
    public final String url;

    private MediaEntry(String url) {
        this.url = url;
    }

    public static MediaEntry fromUrl(String url) {
        return new MediaEntry(url);
    }
}
