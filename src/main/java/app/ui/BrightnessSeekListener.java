/*
 * Updates the brightness label while its SeekBar moves, for user and code changes alike, and sends
 * no request to the light.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import pl.qualezo.pl.MainActivity;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public BrightnessSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar ignoredSeekBar, int progress, boolean fromUser) {
        MainActivity mainActivity = this.activity;
        TextView brightnessLabel = mainActivity.brightnessLabel;
        // The label may not exist yet, and then the change is ignored.
        if (brightnessLabel != null) {
            // Progress is shown plus one, so 0 reads as 1% and 99 as 100%. The whole sentence,
            // with the number in it, goes through localize.
            brightnessLabel.setText(mainActivity.localize("Jasność światła · " + (progress + 1) + "%"));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar ignoredSeekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar ignoredSeekBar) {}
}
