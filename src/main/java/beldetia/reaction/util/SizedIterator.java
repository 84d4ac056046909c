package beldetia.reaction.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Supplier;

/**
 * An {@link Iterator} with knowledge of the size of its underlying collection.
 * The size is not necessarily known exactly.
 * @param <T> the type of elements returned
 */
public interface SizedIterator<T> extends Iterator<T> {
    /** @return an estimate of the size of the iterator's underlying collection */
    SizeEstimate size();

    static <T> SizedIterator<T> of(Collection<T> collection) {
        // The size is taken once, here. Later changes to the collection are not reflected.
        return withExactSize(collection.iterator(), collection.size());
    }

    static SizedIterator<Molecule> of(MolImporter mi) {
        // The record count is estimated again on every size() call.
        return of(mi.iterator(), () -> new SizeEstimate.EstimatedSize(mi.estimateNumRecords()));
    }

    static <T> SizedIterator<T> withUnknownSize(Iterator<T> iterator) {
        return of(iterator, () -> SizeEstimate.UnknownSize.UNKNOWN);
    }

    static <T> SizedIterator<T> withExactSize(Iterator<T> iterator, long exactSize) {
        SizeEstimate.ExactSize size = new SizeEstimate.ExactSize(exactSize);
        return of(iterator, () -> size);
    }

    static <T> SizedIterator<T> of(Iterator<T> iterator, Supplier<SizeEstimate> size) {
        // remove() keeps the Iterator default, which throws UnsupportedOperationException.
        class Impl implements SizedIterator<T> {

            @Override
            public SizeEstimate size() {
                return size.get();
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }
        }
        return new Impl();
    }

    @SafeVarargs // creating a List from a T[] is safe
    static <T> SizedIterator<T> of(T... es) {
        // The list is backed by the array, and the size is exactly its length.
        return of(Arrays.asList(es));
    }
}
