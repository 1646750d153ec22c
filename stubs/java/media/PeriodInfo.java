// Stand-in for the media-player library: a timeline period.
package media;

public final class PeriodInfo {
    public Object uid;
    public int windowIndex;
    public long durationUs;
    public long positionInWindowUs;

    /** There are no ads, so an ad duration is always unknown. */
    public long adDurationUs(int adGroupIndex, int adIndexInGroup) {
        return util.TimeUtil.TIME_UNSET;
    }
}
