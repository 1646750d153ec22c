// Stand-in for the media-player library: a timeline window.
package media;

public final class WindowInfo {
    public long defaultPositionUs;
}
