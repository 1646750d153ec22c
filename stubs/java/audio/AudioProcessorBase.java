// Stand-in for the media-player library: base class of an audio processor.
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AudioProcessorBase {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0).order(ByteOrder.nativeOrder());

    public AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY;
    private ByteBuffer outputBuffer = EMPTY;

    /** Returns the output format, or NOT_SET if the input format is not handled. */
    public final AudioFormat configure(AudioFormat format) {
        AudioFormat output = onConfigure(format);
        inputAudioFormat = format;
        return output;
    }

    public final void flush() {
        outputBuffer = EMPTY;
        onFlush();
    }

    /** Returns the pending output and clears it. */
    public final ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY;
        return output;
    }

    /** Returns a cleared native-order buffer of at least size bytes that becomes the output. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    protected abstract AudioFormat onConfigure(AudioFormat inputFormat);

    public abstract void process(ByteBuffer input);

    protected void onFlush() {
    }
}
