/*
 * Pauses RadioService when audio is about to come out of the speaker, e.g. headphones unplugged.
 */
package androidx.mediarouter.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import pl.qualezo.pl.RadioService;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final int kind;
    public final RadioService service;

    public NoisyAudioReceiver(int kind, RadioService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) service.pausePlayback();
    }
}
