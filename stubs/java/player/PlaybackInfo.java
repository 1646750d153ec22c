// Stand-in for the media-player library: a snapshot of player state (copied on change).
package player;

import common.PlaybackException;

import immutable.ArrayFixedList;

import java.util.List;

import media.MediaTimeline;

import selection.SelectionResult;

import source.PeriodId;
import source.TrackGroups;

/**
 * Holds fewer fields than the library's snapshot: there is no loading flag, playback parameters or
 * suppression reason.
 */
public final class PlaybackInfo implements Cloneable {
    public static final PeriodId PLACEHOLDER_ID = new PeriodId(new Object());

    public MediaTimeline timeline = MediaTimeline.EMPTY;
    public PeriodId periodId = PLACEHOLDER_ID;
    public PeriodId loadingPeriodId = PLACEHOLDER_ID;
    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int playbackState = 1;
    public PlaybackException error;
    public long positionUs;
    public long requestedContentPositionUs;
    public long totalBufferedDurationUs;
    public long bufferedPositionUs;
    public TrackGroups trackGroups = TrackGroups.EMPTY;
    public SelectionResult trackSelection;
    public List<?> metadata = ArrayFixedList.EMPTY;

    PlaybackInfo(SelectionResult emptySelection) {
        trackSelection = emptySelection;
    }

    PlaybackInfo copy() {
        try {
            return (PlaybackInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public PlaybackInfo withTimeline(MediaTimeline timeline) {
        PlaybackInfo info = copy();
        info.timeline = timeline;
        return info;
    }

    /** The content position (third argument) is not kept by the stand-in. */
    public PlaybackInfo withPosition(PeriodId periodId, long positionUs, long contentPositionUs,
            long requestedContentPositionUs, long totalBufferedDurationUs, TrackGroups trackGroups,
            SelectionResult trackSelection, List<?> metadata) {
        PlaybackInfo info = copy();
        info.periodId = periodId;
        info.positionUs = positionUs;
        info.requestedContentPositionUs = requestedContentPositionUs;
        info.totalBufferedDurationUs = totalBufferedDurationUs;
        info.trackGroups = trackGroups;
        info.trackSelection = trackSelection;
        info.metadata = metadata;
        return info;
    }

    public PlaybackInfo withLoadingPeriod(PeriodId loadingPeriodId) {
        PlaybackInfo info = copy();
        info.loadingPeriodId = loadingPeriodId;
        return info;
    }

    public PlaybackInfo withError(PlaybackException error) {
        PlaybackInfo info = copy();
        info.error = error;
        return info;
    }
}
