/*
 * A delayed job posted on a main-thread handler, picked by kind: 16 refreshes MainActivity's
 * playlists, 17 is RadioService's idle stop.
 */
package androidx.activity;

import pl.qualezo.pl.MainActivity;
import pl.qualezo.pl.RadioService;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 16:
                ((MainActivity) target).fetchPlaylists();
                return;
            case 17: {
                // Stops only a service that is neither playing nor buffering.
                RadioService service = (RadioService) target;
                if (service.isPlaying || service.isBuffering) return;
                service.stopPlayback();
            }
        }
    }
}
