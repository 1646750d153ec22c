// Stand-in for the media-player library: the playlist's timeline, one window and one period per
// entry (the entry's uid is the period uid).
package player;

import android.util.Pair;

import java.util.List;

import media.MediaTimeline;
import media.PeriodInfo;
import media.WindowInfo;

import source.ShuffleOrder;

import util.TimeUtil;

public final class PlaylistTimeline extends MediaTimeline {
    private final Object[] uids;

    /** Shuffle mode is never on here, so the order is not used. */
    public PlaylistTimeline(List<HolderSnapshot> holders, ShuffleOrder shuffleOrder) {
        super(holders.size());
        uids = new Object[holders.size()];
        for (int i = 0; i < uids.length; i++) uids[i] = holders.get(i).uid;
    }

    public int firstWindowIndex(boolean shuffle) {
        return isEmpty() ? -1 : 0;
    }

    public WindowInfo window(int index, WindowInfo out, long projectionUs) {
        out.defaultPositionUs = 0;
        return out;
    }

    @Override public int indexOfPeriod(Object uid) {
        for (int i = 0; i < uids.length; i++) {
            if (uids[i].equals(uid)) return i;
        }
        return -1;
    }

    @Override public PeriodInfo period(int index, PeriodInfo out, boolean setIds) {
        out.uid = uids[index];
        out.windowIndex = index;
        out.durationUs = TimeUtil.TIME_UNSET;
        out.positionInWindowUs = 0;
        return out;
    }

    /** Returns (period uid, Long position in the period); TIME_UNSET means the default position. */
    public Pair<Object, Long> periodPosition(WindowInfo window, PeriodInfo period, int windowIndex,
            long positionUs) {
        window(windowIndex, window, 0);
        if (positionUs == TimeUtil.TIME_UNSET) positionUs = window.defaultPositionUs;
        period(windowIndex, period, true);
        return new Pair<>(period.uid, positionUs - period.positionInWindowUs);
    }
}
