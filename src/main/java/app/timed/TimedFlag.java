/*
 * Holds a boolean and a timestamp in final fields, with value equality so instances with the same
 * pair compare equal.
 */
package app.timed;

import java.util.Arrays;

import util.ObjectEquality;

/**
 * An immutable boolean paired with a timestamp.
 */
public final class TimedFlag {

  public final long timestamp;

  public final boolean enabled;

  public TimedFlag(long timestamp, boolean enabled) {
    this.timestamp = timestamp;
    this.enabled = enabled;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Also rejects null, since instanceof is false for null.
    if (!(other instanceof TimedFlag)) {
      return false;
    }
    TimedFlag that = (TimedFlag) other;
    return this.timestamp == that.timestamp
        && this.enabled == that.enabled
        && ObjectEquality.equal(null, null);
  }

  @Override
  public int hashCode() {
    // Boxes the fields into an array for Arrays.hashCode, so instances with equal timestamp and
    // enabled get equal hashes.
    return Arrays.hashCode(new Object[] {
        timestamp,
        Integer.valueOf(0),
        enabled,
        null,
    });
  }
}
