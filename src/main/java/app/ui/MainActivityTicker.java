/*
 * A single Runnable type drives four repeating jobs on MainActivity's uiHandler, chosen by kind.
 * Each run reposts itself with its own delay, so one post keeps it going. Kinds 0 and 1 repeat
 * without end. Kind 2 stops as soon as its conditions fail, and the default kind stops once
 * audioSync is false, so something else has to post them again to restart them.
 */
package app.ui;

import android.view.View;

import pl.qualezo.pl.MainActivity;

public final class MainActivityTicker implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTicker(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                mainActivity.fetchPlaylists();
                mainActivity.uiHandler.postDelayed(this, 30_000);
                return;
            case 1:
                if (mainActivity.castSession != null) {
                    mainActivity.updateNowPlaying();
                }
                mainActivity.uiHandler.postDelayed(this, 1_000);
                return;
            case 2:
                // The reschedule is inside this condition, so the loop stops when the visualizer
                // is hidden, disabled or playback stops.
                if (mainActivity.visualizerEnabled && mainActivity.playing && mainActivity.visualizerView != null && mainActivity.visualizerView.getVisibility() == View.VISIBLE) {
                    // lastSpectrumVersion is the last version drawn, so frames with no new data
                    // skip copying and redrawing.
                    if (CommunityApi.spectrumVersion != mainActivity.lastSpectrumVersion) {
                        mainActivity.lastSpectrumVersion = CommunityApi.spectrumVersion;
                        VisualizerView visualizerView = mainActivity.visualizerView;
                        visualizerView.waveform = CommunityApi.waveform.clone();
                        visualizerView.spectrum = CommunityApi.spectrum.clone();
                        visualizerView.postInvalidateOnAnimation();
                    }
                    mainActivity.uiHandler.postDelayed(this, 33);
                }
                return;
            default:
                if (!mainActivity.audioSync) {
                    return;
                }
                // Drives the light brightness from the lowest spectrum bands while playing locally.
                if (mainActivity.playing && mainActivity.castSession == null && !mainActivity.lightEntityId.isEmpty() && !mainActivity.lightRequestRunning) {
                    float[] spectrum = CommunityApi.spectrum.clone();
                    float energy = 0f;
                    // The sum always divides by 10, so a spectrum shorter than 10 bands gives a
                    // lower energy. If the first ten bands add up to 5, energy is 0.5 and the
                    // target is round(18 + 41) = 59.
                    int count = Math.min(10, spectrum.length);
                    for (int i = 0; i < count; i++) {
                        energy += spectrum[i];
                    }
                    energy /= 10f;
                    int target = Math.round(18f + Math.max(0f, Math.min(1f, energy)) * 82f);
                    // After the clamp above the value is already in 18 to 100, so this second
                    // bound never changes it.
                    target = Math.max(14, Math.min(100, target));
                    long now = System.currentTimeMillis();
                    boolean changedEnough = Math.abs(target - mainActivity.lastBrightness) >= 9;
                    boolean staleEnough = now - mainActivity.lastLightRequestMs >= 2_800;
                    // A request is sent at most once every 1100 ms, and only if the level moved by
                    // 9 or more or 2800 ms have passed. For example, going from 59 to 65 after
                    // 1500 ms is skipped, and it is sent once 2800 ms have passed.
                    if (now - mainActivity.lastLightRequestMs >= 1_100 && (changedEnough || staleEnough)) {
                        mainActivity.lastLightRequestMs = now;
                        mainActivity.lastBrightness = target;
                        mainActivity.requestLightState(target, false);
                    }
                }
                mainActivity.uiHandler.postDelayed(this, 900);
        }
    }
}
