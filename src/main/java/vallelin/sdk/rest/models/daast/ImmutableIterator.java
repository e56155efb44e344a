package vallelin.sdk.rest.models.daast;

import java.util.Iterator;

/**
 * Read-only view of another iterator: remove is refused, so the collection cannot be changed
 * through iteration.
 */
final class ImmutableIterator<T> implements Iterator<T> {
    private final Iterator<T> mIterator;

    ImmutableIterator(final Iterator<T> iterator) {
        // The iterator is wrapped, not copied: hasNext and next follow it, including any
        // exceptions it throws.
        mIterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    @Override
    public T next() {
        return mIterator.next();
    }

    @Override
    public void remove() {
        // Always thrown, whatever the wrapped iterator supports.
        throw new UnsupportedOperationException("Can not remove elements from this collection.");
    }
}
