// Stand-in for the media-player library: time conversions.
package util;

public final class TimeUtil {
    /** "No time" sentinel (Long.MIN_VALUE + 1); the conversions keep it as it is. */
    public static final long TIME_UNSET = -9223372036854775807L;

    private TimeUtil() { }

    public static long msToUs(long ms) {
        return ms == TIME_UNSET ? ms : ms * 1000;
    }

    public static long usToMs(long us) {
        return us == TIME_UNSET ? us : us / 1000;
    }
}
