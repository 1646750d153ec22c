// Stand-in for the media-player library: the audio renderer set (16-bit stereo PCM through one
// processor; nothing is decoded or played).
package android.support.v4.media.session;

import android.content.Context;

import audio.AudioFormat;
import audio.AudioProcessorBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class b0_2 {
    private final AudioProcessorBase processor;
    private boolean configured;

    public b0_2(Context context, AudioProcessorBase processor) {
        this.processor = processor;
    }

    /** Called on the loading thread with whole little-endian frames. */
    public void render(byte[] data, int length) {
        if (!configured) {
            configured = true;
            processor.configure(new AudioFormat(44100, 2, 2));
            processor.flush();
        }
        processor.process(ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN));
        // There is no audio output: the processed bytes are dropped.
        processor.getOutput();
    }
}
