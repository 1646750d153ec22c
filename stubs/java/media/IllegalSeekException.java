// Stand-in for the media-player library: a seek outside the timeline.
package media;

public final class IllegalSeekException extends IllegalStateException {
}
