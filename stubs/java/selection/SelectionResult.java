// Stand-in for the media-player library: a track selection result (always empty here).
package selection;

public final class SelectionResult {
}
