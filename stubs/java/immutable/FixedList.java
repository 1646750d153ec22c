// Stand-in for the media-player library: an unmodifiable list.
package immutable;

import java.util.AbstractList;

public abstract class FixedList<E> extends AbstractList<E> {
    public static <E> ArrayFixedList<E> of(E item) {
        return new ArrayFixedList<>(new Object[] { item });
    }
}
