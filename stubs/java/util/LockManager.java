// Stand-in for the media-player library: wake/wifi lock manager (records values, holds no lock).
package util;

public final class LockManager {
    public boolean enabled;
    public boolean stayAwake;

    public void updateWakeLock(boolean enabled, boolean stayAwake) {
        this.enabled = enabled;
        this.stayAwake = stayAwake;
    }

    public void updateWifiLock(boolean enabled, boolean stayAwake) {
        this.enabled = enabled;
        this.stayAwake = stayAwake;
    }
}
