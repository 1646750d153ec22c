// Compile-only stand-in: the host type PlaylistRunnable's kinds 3+ pass to a PlaylistManager.
package playlist;

public interface Host {
}
