/*
 * Passes audio through unchanged while also computing visualizer data when the visualizer is
 * enabled. Each frame is mixed to mono into a 512-sample ring. Every 128 new samples, and no more
 * than once per 30 ms, the ring is windowed and put through an in-place radix-2 FFT. The
 * magnitudes are folded into 64 log-spaced, smoothed bars and a 128-point waveform, whose copies
 * are published to CommunityApi. onFlush clears all state and publishes empty arrays.
 */
package app.ui;

import audio.AudioFormat;
import audio.AudioProcessorBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class VisualizerProcessor extends AudioProcessorBase {
    public static final int BANDS = 64;
    public static final int WAVE_POINTS = 128;
    /**
     * Must stay a power of two: the ring masks and the bit-reversal loop rely on it.
     */
    private static final int FFT_SIZE = 512;

    public final float[] samples = new float[FFT_SIZE];
    public final double[] real = new double[FFT_SIZE];
    public final double[] imag = new double[FFT_SIZE];
    public final float[] bars = new float[BANDS];
    public final float[] smoothedBars = new float[BANDS];
    public final byte[] waveform = new byte[WAVE_POINTS];
    /**
     * writePos is both the next ring slot and the oldest sample; sampleCount counts samples since
     * the last analysis.
     */
    public int writePos, sampleCount, updateCount;
    public long lastUpdateNanos;

    @Override
    public final AudioFormat onConfigure(AudioFormat inputFormat) {
        // Obsługiwane kodowania: 2 (16-bit PCM) i 4 (float PCM).
        return inputFormat.encoding == 2 || inputFormat.encoding == 4
            ? inputFormat : AudioFormat.NOT_SET;
    }

    @Override
    public final void process(ByteBuffer input) {
        int remaining = input.remaining();
        if (remaining == 0) return;
        if (CommunityApi.visualizerEnabled && inputAudioFormat != AudioFormat.NOT_SET) {
            // The duplicate is read for analysis, so input's position is unchanged and it is still
            // copied in full below.
            ByteBuffer sourceInput = input.duplicate().order(ByteOrder.nativeOrder());
            int channels = Math.max(1, inputAudioFormat.channelCount);
            int bytesPerSample = inputAudioFormat.encoding == 4 ? 4 : 2;
            int frameBytes = channels * bytesPerSample;
            // A trailing partial frame is not analyzed, but it still passes through.
            while (sourceInput.remaining() >= frameBytes) {
                float sum = 0f;
                for (int channel = 0; channel < channels; channel++) {
                    sum += inputAudioFormat.encoding == 4
                        ? sourceInput.getFloat()
                        : sourceInput.getShort() / 32768f;
                }
                samples[writePos] = Math.max(-1f, Math.min(1f, sum / channels));
                // Wraps with the mask, e.g. 511 becomes 0.
                writePos = (writePos + 1) & (FFT_SIZE - 1);
                sampleCount++;
            }
            // Okno Hanna z 75% zakładkowaniem; aktualizacje nie częściej niż co 30 ms.
            if (sampleCount >= FFT_SIZE / 4) {
                // Reset even when the 30 ms gate skips the analysis, so the next attempt waits for
                // another 128 samples.
                sampleCount = 0;
                long now = System.nanoTime();
                if (now - lastUpdateNanos >= 30_000_000L) {
                    lastUpdateNanos = now;
                    for (int i = 0; i < FFT_SIZE; i++) {
                        // i = 0 reads the oldest sample, so the window covers the ring in time
                        // order.
                        int sourceIndex = (writePos + i) & (FFT_SIZE - 1);
                        double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (FFT_SIZE - 1));
                        real[i] = samples[sourceIndex] * window;
                        imag[i] = 0;
                    }
                    // Bit-reversal reordering for the iterative FFT; for example, index 1 swaps
                    // with 256.
                    for (int i = 1, j = 0; i < FFT_SIZE; i++) {
                        int bit = FFT_SIZE >> 1;
                        for (; (j & bit) != 0; bit >>= 1) j ^= bit;
                        j ^= bit;
                        if (i < j) {
                            double tmp = real[i]; real[i] = real[j]; real[j] = tmp;
                            tmp = imag[i]; imag[i] = imag[j]; imag[j] = tmp;
                        }
                    }
                    // Butterfly stages of size 2 up to 512; the twiddle is advanced by complex
                    // multiplication instead of calling cos and sin for each k.
                    for (int size = 2; size <= FFT_SIZE; size <<= 1) {
                        double angle = -2.0 * Math.PI / size;
                        double wlenRe = Math.cos(angle), wlenIm = Math.sin(angle);
                        for (int start = 0; start < FFT_SIZE; start += size) {
                            double wRe = 1, wIm = 0;
                            int half = size >> 1;
                            for (int k = 0; k < half; k++) {
                                int even = start + k, odd = even + half;
                                double tRe = real[odd] * wRe - imag[odd] * wIm;
                                double tIm = real[odd] * wIm + imag[odd] * wRe;
                                real[odd] = real[even] - tRe;
                                imag[odd] = imag[even] - tIm;
                                real[even] += tRe;
                                imag[even] += tIm;
                                double next = wRe * wlenRe - wIm * wlenIm;
                                wIm = wRe * wlenIm + wIm * wlenRe;
                                wRe = next;
                            }
                        }
                    }
                    // Logarytmicznie mapujemy widmo na 64 pasma.
                    for (int bar = 0; bar < BANDS; bar++) {
                        // Bin ranges grow geometrically: bar 0 gets start 2 and an end clamped to
                        // 3, so it covers bin 2 alone, while bar 63 covers bins 235 to 255; bins 0
                        // and 1 are never used.
                        int start = (int) Math.pow(FFT_SIZE / 2.0, (double) bar / BANDS) + 1;
                        int end = (int) Math.pow(FFT_SIZE / 2.0, (double) (bar + 1) / BANDS) + 1;
                        start = Math.min(FFT_SIZE / 2 - 1, start);
                        end = Math.max(start + 1, Math.min(FFT_SIZE / 2, end));
                        double peak = 0;
                        for (int i = start; i < end; i++) {
                            // Scaling by 2/N gives a peak amplitude, of which the largest bin in
                            // the range is kept.
                            peak = Math.max(peak, Math.hypot(real[i], imag[i]) * 2.0 / FFT_SIZE);
                        }
                        bars[bar] = Math.min(1f, (float) peak * 7.5f);
                        float target = bars[bar];
                        // Bars rise 62% and fall 22% of the gap per update; for example, 0.2
                        // toward 0.6 becomes 0.448.
                        smoothedBars[bar] += (target - smoothedBars[bar]) * (target > smoothedBars[bar] ? 0.62f : 0.22f);
                    }
                    for (int i = 0; i < waveform.length; i++) {
                        // Takes every fourth ring sample (512 / 128), oldest first.
                        int sample = (i * FFT_SIZE / waveform.length + writePos) & (FFT_SIZE - 1);
                        // Maps [-1, 1] to 18 through 238 around 128; values above 127 are stored
                        // as negative signed bytes.
                        waveform[i] = (byte) Math.max(0, Math.min(255, Math.round(samples[sample] * 110f + 128f)));
                    }
                    // The version is written after both arrays, so a reader that sees it also sees
                    // those arrays.
                    int version = ++updateCount;
                    CommunityApi.spectrum = smoothedBars.clone();
                    CommunityApi.waveform = waveform.clone();
                    CommunityApi.spectrumVersion = version;
                }
            }
        }
        // The output always receives all of the input, whether or not any analysis ran.
        ByteBuffer output = replaceOutputBuffer(remaining);
        output.put(input);
        ((Buffer) output).flip();
    }

    @Override
    public final void onFlush() {
        // updateCount is kept, so versions published after a flush continue from the earlier
        // count.
        writePos = 0;
        sampleCount = 0;
        lastUpdateNanos = 0;
        Arrays.fill(samples, 0f);
        Arrays.fill(real, 0.0);
        Arrays.fill(imag, 0.0);
        Arrays.fill(bars, 0f);
        Arrays.fill(smoothedBars, 0f);
        CommunityApi.spectrum = new float[BANDS];
        CommunityApi.waveform = new byte[WAVE_POINTS];
        CommunityApi.spectrumVersion = 0;
    }
}
