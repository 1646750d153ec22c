// Stand-in for the media-player library: a playlist entry's source and its uid.
package player;

import source.MaskingSource;
import source.StreamSource;

public final class SourceHolder {
    public final Object uid = new Object();
    public final MaskingSource maskingSource;

    public SourceHolder(StreamSource source, boolean lazy) {
        maskingSource = new MaskingSource(source, lazy);
    }
}
