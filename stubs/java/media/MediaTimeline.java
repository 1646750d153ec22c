// Stand-in for the media-player library: a timeline of windows and periods.
package media;

public class MediaTimeline {
    public static final MediaTimeline EMPTY = new MediaTimeline(0);

    public final int windowCount;

    protected MediaTimeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public final boolean isEmpty() {
        return windowCount == 0;
    }

    /**
     * The base stub has no periods; period below throws for any index.
     */
    public int indexOfPeriod(Object uid) {
        return -1;
    }

    public PeriodInfo period(int index, PeriodInfo out, boolean setIds) {
        throw new IndexOutOfBoundsException();
    }

    public final PeriodInfo periodByUid(Object uid, PeriodInfo out) {
        return period(indexOfPeriod(uid), out, true);
    }
}
