/*
 * Passes audio through unchanged while mixing each buffer down to mono into a 512-sample ring.
 * Once at least 128 new frames have arrived and 30 ms have passed since the last run, it windows
 * the ring, runs an in-place radix-2 FFT and folds the spectrum into 64 smoothed bars and a
 * 128-byte waveform sent to AudioSpectrum.publish. queueInput drives analyze, which drives
 * analyzeWindow; they share the ring, writeIndex and counters, which onReset zeroes.
 */
package pl.qualezo.pl;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** ExoPlayer AudioProcessor, który przepuszcza dźwięk bez zmian i publikuje widmo
 *  w 64 paskach (basy po lewej, wysokie po prawej) oraz kształt fali.
 *  Analiza odbywa się co 128 próbek, a nie przy każdym wywołaniu. */
final class RadioSpectrumProcessor extends BaseAudioProcessor {
    /**
     * Must stay a power of two, because ring indices wrap by masking with FFT_SIZE - 1 and the
     * bit-reversal and butterfly loops assume it.
     */
    private static final int FFT_SIZE = 512;
    private static final int ANALYSIS_HOP = 128;
    private static final int OUTPUT_BINS = 64;

    private final float[] ring = new float[FFT_SIZE];
    private final double[] real = new double[FFT_SIZE];
    private final double[] imaginary = new double[FFT_SIZE];
    private final float[] levels = new float[OUTPUT_BINS];
    private final float[] smoothed = new float[OUTPUT_BINS];
    private final byte[] waveform = new byte[OUTPUT_BINS * 2];
    /**
     * writeIndex is both the slot for the next sample and the oldest sample in the full ring.
     */
    private int writeIndex, samplesSinceAnalysis, sequence;
    private long lastAnalysisNs;

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // analyze decodes only these two encodings; returning NOT_SET leaves the processor
        // inactive for any other format.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            return AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer buffer) {
        int remaining = buffer.remaining();
        if (remaining == 0) {
            return;
        }
        if (AudioSpectrum.enabled && inputAudioFormat != AudioFormat.NOT_SET) {
            // The duplicate has its own position, so reading frames here does not consume bytes
            // before they are copied to the output.
            analyze(buffer.duplicate().order(ByteOrder.nativeOrder()));
        }
        ByteBuffer output = replaceOutputBuffer(remaining);
        // put leaves the position at the end, so flip is needed for downstream readers to start at
        // zero.
        output.put(buffer);
        ((Buffer) output).flip();
    }

    private void analyze(ByteBuffer input) {
        int channels = Math.max(1, inputAudioFormat.channelCount);
        int bytesPerSample = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT ? 4 : 2;
        int frameBytes = channels * bytesPerSample;

        // A trailing fragment shorter than one frame is skipped.
        while (input.remaining() >= frameBytes) {
            float frame = 0f;
            for (int channel = 0; channel < channels; channel++) {
                frame += inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
                    ? input.getFloat()
                    : input.getShort() / 32768f;
            }
            // Example: stereo 16-bit samples 16384 and -16384 give 0.5 + -0.5, so the mono value
            // is 0. The clamp matters for float input outside ±1.
            ring[writeIndex] = Math.max(-1f, Math.min(1f, frame / channels));
            writeIndex = (writeIndex + 1) & (FFT_SIZE - 1);
            samplesSinceAnalysis++;
        }

        if (samplesSinceAnalysis < ANALYSIS_HOP) {
            return;
        }
        samplesSinceAnalysis = 0;
        long now = System.nanoTime();
        // The hop counter was already reset, so a throttled run waits for another 128 frames.
        if (now - lastAnalysisNs < 30_000_000L) {
            return; // co najwyżej ~33 analizy na sekundę.
        }
        lastAnalysisNs = now;
        analyzeWindow();
    }

    private void analyzeWindow() {
        for (int i = 0; i < FFT_SIZE; i++) {
            int index = (writeIndex + i) & (FFT_SIZE - 1);
            // A Hann window is applied with i counting from the oldest sample, so the taper
            // follows time order.
            double window = 0.5d - 0.5d * Math.cos(2d * Math.PI * i / (FFT_SIZE - 1));
            real[i] = ring[index] * window;
            imaginary[i] = 0d;
        }

        // j is i with its 9 bits reversed, stepped by a carry that runs from the top bit down. For
        // example, i = 1 gives j = 256. Swapping only when i < j swaps each pair once.
        for (int i = 1, j = 0; i < FFT_SIZE; i++) {
            int bit = FFT_SIZE >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double tmp = real[i]; real[i] = real[j]; real[j] = tmp;
                tmp = imaginary[i]; imaginary[i] = imaginary[j]; imaginary[j] = tmp;
            }
        }
        // Each stage rotates the twiddle by multiplying it by the fixed step, rather than calling
        // cos and sin per butterfly.
        for (int size = 2; size <= FFT_SIZE; size <<= 1) {
            double angle = -2d * Math.PI / size, stepReal = Math.cos(angle), stepImag = Math.sin(angle);
            for (int start = 0; start < FFT_SIZE; start += size) {
                double curReal = 1d, curImag = 0d;
                int half = size >> 1;
                for (int i = 0; i < half; i++) {
                    int even = start + i, odd = even + half;
                    double oddReal = real[odd] * curReal - imaginary[odd] * curImag;
                    double oddImag = real[odd] * curImag + imaginary[odd] * curReal;
                    real[odd] = real[even] - oddReal;
                    imaginary[odd] = imaginary[even] - oddImag;
                    real[even] += oddReal;
                    imaginary[even] += oddImag;
                    double nextReal = curReal * stepReal - curImag * stepImag;
                    curImag = curReal * stepImag + curImag * stepReal;
                    curReal = nextReal;
                }
            }
        }

        // Logarytmiczny podział 256 binów FFT na 64 paski: w każdym pasku maksimum amplitudy,
        // potem wygładzanie (szybki wzrost, wolniejszy spadek).
        for (int bar = 0; bar < OUTPUT_BINS; bar++) {
            // Example: bar 0 gives from = 1 + (int) 256^0 = 2 and to = 1 + (int) 1.09 = 2. The
            // clamp below raises to to 3, so low bars can share or repeat bins, and bin 1 is never
            // read.
            int from = 1 + (int) Math.pow(FFT_SIZE / 2d, bar / (double) OUTPUT_BINS);
            int to = 1 + (int) Math.pow(FFT_SIZE / 2d, (bar + 1) / (double) OUTPUT_BINS);
            from = Math.min(FFT_SIZE / 2 - 1, from); to = Math.max(from + 1, Math.min(FFT_SIZE / 2, to));
            double best = 0d;
            for (int bin = from; bin < to; bin++) {
                // Twice the magnitude divided by N gives the single-sided amplitude of each bin.
                best = Math.max(best, 2d * Math.hypot(real[bin], imaginary[bin]) / FFT_SIZE);
            }
            levels[bar] = Math.min(1f, (float) best * 7.5f);
            // Example: rising from 0 to 1 moves smoothed to 0.62 in one step, while falling from 1
            // to 0 only reaches 0.78.
            smoothed[bar] += (levels[bar] - smoothed[bar]) * (levels[bar] > smoothed[bar] ? 0.62f : 0.22f);
        }
        for (int i = 0; i < waveform.length; i++) {
            // Takes every 4th ring sample, oldest first, across the 128 bytes.
            int index = (writeIndex + i * FFT_SIZE / waveform.length) & (FFT_SIZE - 1);
            // Maps -1..1 to 18..238 around a centre of 128.
            waveform[i] = (byte) Math.max(0, Math.min(255, Math.round(128f + ring[index] * 110f)));
        }
        AudioSpectrum.publish(smoothed, waveform, ++sequence);
    }

    @Override
    protected void onReset() {
        // sequence is not reset, so published sequence numbers keep increasing across resets.
        writeIndex = samplesSinceAnalysis = 0;
        lastAnalysisNs = 0L;
        Arrays.fill(ring, 0f); Arrays.fill(real, 0d); Arrays.fill(imaginary, 0d);
        Arrays.fill(levels, 0f); Arrays.fill(smoothed, 0f);
        AudioSpectrum.clear();
        super.onReset();
    }
}
