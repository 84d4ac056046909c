package beldetia.common.util;

/**
 * Iterator whose subclasses compute the next element on demand and call
 * {@link #endOfData()} when there is none.
 */
public abstract class AbstractIterator<T> extends com.google.common.collect.AbstractIterator<T> {
}
