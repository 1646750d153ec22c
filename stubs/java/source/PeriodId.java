// Stand-in for the media-player library: identifies a period (and an ad in it, if any).
package source;

import java.util.Objects;

/**
 * Ad indices stay -1 here, so isAd is always false, unlike the library's ad ids.
 */
public final class PeriodId {
    public final Object periodUid;
    public final int adGroupIndex;
    public final int adIndexInGroup;

    public PeriodId(Object periodUid) {
        this.periodUid = periodUid;
        this.adGroupIndex = -1;
        this.adIndexInGroup = -1;
    }

    public boolean isAd() {
        return adGroupIndex != -1;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PeriodId)) return false;
        PeriodId other = (PeriodId) o;
        return periodUid.equals(other.periodUid) && adGroupIndex == other.adGroupIndex
            && adIndexInGroup == other.adIndexInGroup;
    }

    @Override public int hashCode() {
        return Objects.hash(periodUid, adGroupIndex, adIndexInGroup);
    }
}
