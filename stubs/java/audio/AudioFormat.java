// Stand-in for the media-player library: a PCM audio format.
package audio;

public final class AudioFormat {
    public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

    public final int sampleRate;
    public final int channelCount;
    /** 2: 16-bit PCM, 4: float PCM. */
    public final int encoding;

    public AudioFormat(int sampleRate, int channelCount, int encoding) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.encoding = encoding;
    }
}
