// Compile-only stand-in: the receiver of PlaylistRunnable's kinds 3+ (not joined in the app).
package playlist;

import java.util.Collection;

public interface PlaylistManager {
    void onItemsChanged(Host host, PlaylistState state, Collection items);
}
