// Stand-in for the media-player library: player configuration.
package player;

import android.content.Context;
import android.support.v4.media.session.b0_2;

import media.AudioConfig;

import source.FactorySupplier;

/**
 * No build method here; AudioPlayer takes this directly.
 */
public final class PlayerBuilder {
    public final b0_2 renderers;
    public FactorySupplier sourceFactory;
    public AudioConfig audioConfig;
    public boolean manageAudioFocus;
    public boolean built;

    public PlayerBuilder(Context context, b0_2 renderers) {
        this.renderers = renderers;
    }
}
