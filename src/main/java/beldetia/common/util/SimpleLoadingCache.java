package beldetia.common.util;

import java.util.Objects;
import java.util.function.Function;

/**
 * A simple cache implementation that is {@link #computeIfAbsent(Object, Function) interruptible}.
 *
 * @see SimpleCache
 */
public final class SimpleLoadingCache<K, V> extends SimpleCache<K, V> {

    /**
     * Fixed loader used by get. Values placed by put, or by computeIfAbsent with another loader,
     * are returned by get as well.
     */
    private final Function<K, V> loader;


    /**
     * Creates a cache with the provided size limit and loading function.
     *
     * @param maximumSize the cache will discard the {@code maximumSize + 1}th element
     * @param loader this presumed way of filling up this cache will be arbitrary unless either 1) you only call {@link #get(Object)}, or 2) it is rather predictable when you call the {@link #computeIfAbsent(Object, Function)}/{@link #put(Object, Object)} methods.
     */
    public SimpleLoadingCache(int maximumSize, Function<K, V> loader) {
        super(maximumSize);
        // Rejects a null loader at construction instead of on the first get.
        this.loader = Objects.requireNonNull(loader);
    }


    /**
     * Returns the value stored for {@code key}; or invokes the {@code loader}
     * provided in the {@link SimpleLoadingCache#SimpleLoadingCache(int, Function) constructor}, available the result.
     *
     * <p>
     * If the loader throws an {@link Exception}, the cached value is
     * not populated and the exception is propagated to the caller.
     * If a loader returns {@code null}, the value will not be stored in the cache,
     * but a subsequent call with the same key may succeed.
     * If a value is present in the cache and the loader is invoked,
     * {@code loader} returns {@code null},
     * the value will be removed from the cache.
     *
     * <p>
     * There is no locking involved, so {@code loader} may be invoked multiple times per key
     * if concurrent invocations happen.
     *
     * @param key Key for the cached value to be looked up or loaded
     * @return stored or newly loaded value
     * @throws NullPointerException in case of a {@code null} key
     */
    public V get(K key) {
        // Inherits computeIfAbsent's behaviour: a get for a key already being loaded waits for
        // that load and runs the loader only if it yielded null.
        return computeIfAbsent(key, loader);
    }
}
