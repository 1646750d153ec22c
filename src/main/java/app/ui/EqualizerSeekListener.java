/*
 * Stores the equalizer band value for one index when the user drags its SeekBar, then re-applies
 * the equalizer through MainActivity.
 */
package app.ui;

import android.widget.SeekBar;

import pl.qualezo.pl.MainActivity;

public final class EqualizerSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final int index;

    public EqualizerSeekListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onProgressChanged(SeekBar ignoredSeekBar, int progress, boolean fromUser) {
        // Changes made in code, such as restoring saved values, have fromUser false, so they
        // neither write preferences nor restart the equalizer.
        if (fromUser) {
            MainActivity mainActivity = this.activity;
            // The stored value is progress minus 12, so progress 0 becomes -12, 12 becomes 0 and
            // 15 becomes 3, under the key "eq-" plus the band index.
            mainActivity.getSharedPreferences("radio-player", MainActivity.MODE_PRIVATE).edit().putInt("eq-" + index, progress - 12).apply();
            mainActivity.startEqualizer();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar ignoredSeekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar ignoredSeekBar) {}
}
