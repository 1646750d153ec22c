// Stand-in for the media-player library: playlist shuffle order (only its length and seed source).
package source;

import java.util.Random;

public final class ShuffleOrder {
    public final Random random;
    public final int length;

    public ShuffleOrder(Random random) {
        this(random, 0);
    }

    private ShuffleOrder(Random random, int length) {
        this.random = random;
        this.length = length;
    }

    public ShuffleOrder withLength(int length) {
        return new ShuffleOrder(random, length);
    }
}
