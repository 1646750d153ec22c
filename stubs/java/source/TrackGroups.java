// Stand-in for the media-player library: the tracks of a period (always empty here).
package source;

public final class TrackGroups {
    public static final TrackGroups EMPTY = new TrackGroups();

    private TrackGroups() { }
}
