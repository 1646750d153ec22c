// Stand-in for part of Android: the device's equalizer effect, whose band levels range from
// -1500 to 1500 millibels (Robolectric's gives a range of 0 to 0).
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    static final int PARAM_LEVEL_RANGE = 1;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(PARAM_LEVEL_RANGE)))) {
            return Optional.of(ByteBuffer.wrap(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                .putShort((short) -1500).putShort((short) 1500).array()));
        }
        return super.getDefaultParameter(parameter);
    }
}
