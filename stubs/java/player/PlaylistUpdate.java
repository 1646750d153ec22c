// Stand-in for the media-player library: a new playlist for the internal player.
package player;

import java.util.List;

import source.ShuffleOrder;

public final class PlaylistUpdate {
    public final List<SourceHolder> holders;

    /** Playback always starts at the first entry's default position, so the rest is not kept. */
    public PlaylistUpdate(List<SourceHolder> holders, ShuffleOrder shuffleOrder, int windowIndex,
            long positionUs) {
        this.holders = holders;
    }
}
