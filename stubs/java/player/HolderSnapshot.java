// Stand-in for the media-player library: what the application side keeps of a playlist entry.
package player;

import source.MaskingSource;

public final class HolderSnapshot {
    public final Object uid;

    /** Only the uid is needed, for the timeline. */
    public HolderSnapshot(Object uid, MaskingSource source) {
        this.uid = uid;
    }
}
