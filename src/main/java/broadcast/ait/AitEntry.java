/*
 * Immutable pair of a control code and a full application URL for one decoded application;
 * toString prints both.
 */
package broadcast.ait;

import common.MetadataEntry;

public final class AitEntry implements MetadataEntry {
    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override public final String toString() { return "Ait(controlCode=" + controlCode + ",url=" + url + ")"; }
}
