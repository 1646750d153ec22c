/*
 * Draws the spectrum as bars and the waveform as a line; MainActivityTicker kind 2 replaces both.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public final class VisualizerView extends View {
    // Levels 0 to 1.
    public float[] spectrum = new float[VisualizerProcessor.BANDS];
    // Unsigned samples around 128; 0 (no data) is drawn on the middle line.
    public byte[] waveform = new byte[VisualizerProcessor.WAVE_POINTS];

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFF7C4DFF);
        wavePaint.setColor(0xFF64FFDA);
        wavePaint.setStyle(Paint.Style.STROKE);
        // The 2 dp line width scales with screen density.
        wavePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The fields are read once into locals, so one frame draws one pair of arrays even if the
        // fields are reassigned.
        float[] bars = spectrum;
        byte[] wave = waveform;
        if (bars.length > 0) {
            float barWidth = width / bars.length;
            for (int i = 0; i < bars.length; i++) {
                // Out-of-range levels are clamped, so 1.4 draws a full-height bar and -0.2 draws
                // none.
                float level = Math.max(0f, Math.min(1f, bars[i]));
                float left = i * barWidth;
                // Each bar fills the middle 70% of its slot; with a width of 320 and 16 bars,
                // slots are 20 wide and the first bar spans 3 to 17.
                canvas.drawRect(left + barWidth * 0.15f, height - level * height, left + barWidth * 0.85f, height, barPaint);
            }
        }
        if (wave.length > 1) {
            wavePath.reset();
            // At least two points are needed so the step is finite; the first point lands at x 0
            // and the last at the full width.
            float step = width / (wave.length - 1);
            for (int i = 0; i < wave.length; i++) {
                int value = wave[i] & 0xFF;
                // For example, 0xC0 masks to 192, giving (192 - 128) / 128 = 0.5, which is drawn a
                // quarter of the height above the middle line.
                float level = value == 0 ? 0f : (value - 128) / 128f;
                float y = height / 2f - level * height / 2f;
                if (i == 0) {
                    wavePath.moveTo(0f, y);
                } else {
                    wavePath.lineTo(i * step, y);
                }
            }
            canvas.drawPath(wavePath, wavePaint);
        }
    }
}
