// Compile-only stand-in: the playlist state PlaylistRunnable's kinds 3+ pass to a PlaylistManager.
package playlist;

public interface PlaylistState {
}
