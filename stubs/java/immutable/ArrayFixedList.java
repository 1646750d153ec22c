// Stand-in for the media-player library: an unmodifiable list over an array.
package immutable;

/**
 * Fixed-size list over the given array: get reads items directly, size returns count, and
 * AbstractList's add, set and remove throw UnsupportedOperationException.
 */
public final class ArrayFixedList<E> extends FixedList<E> {
    @SuppressWarnings("rawtypes")
    public static final ArrayFixedList EMPTY = new ArrayFixedList<>(new Object[0]);

    public final int count;
    private final Object[] items;

    ArrayFixedList(Object[] items) {
        this.items = items;
        this.count = items.length;
    }

    @SuppressWarnings("unchecked")
    @Override public E get(int index) {
        return (E) items[index];
    }

    @Override public int size() {
        return count;
    }
}
