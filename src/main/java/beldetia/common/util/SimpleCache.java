package beldetia.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * A simple cache implementation that is {@link #computeIfAbsent(Object, Function) interruptible}.
 *
 * @see SimpleLoadingCache
 */
public sealed class SimpleCache<K, V> permits SimpleLoadingCache {

    /**
     * Values are held as futures, so concurrent callers of one key wait for the same in-flight
     * load. Futures are only ever completed normally, so join never throws.
     */
    private final LimitedMap<K, CompletableFuture<V>> map;


    /**
     * Creates a cache with the provided size limit.
     *
     * @param maximumSize the cache will discard the {@code maximumSize + 1}th element
     */
    public SimpleCache(int maximumSize) {
        map = new LimitedMap<>(maximumSize);
    }


    /**
     * Returns stored value for {@code key}, or {@code null} if {@code key} is
     * not {@link #put(Object, Object)} yet.
     *
     * @throws NullPointerException in case of a {@code null} key
     */
    public final V getOrNull(K key) {
        Objects.requireNonNull(key);

        CompletableFuture<V> future;
        // Reads are locked too, because the access-ordered map reorders entries on get. Loading
        // and joining always happen outside the lock.
        synchronized (map) {
            future = map.get(key);
        }
        // Blocks while another thread is still loading this key. A load that produced null or
        // threw yields null here.
        return joinOrNull(future);
    }


    /**
     * Adds {@code value} to the cache,
     * <em>overriding</em> any previously computed or contained value for {@code key}.
     *
     * @return The previously computed or contained value for {@code key},
     * or {@code null} if the key was absent from the cache.
     * @throws NullPointerException in case of a {@code null} key or value
     */
    public final V put(K key, V value) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);

        CompletableFuture<V> newFuture = new CompletableFuture<>();

        CompletableFuture<V> oldFuture;
        synchronized (map) {
            // The new future replaces the old one before the old is joined, so readers from now on
            // wait for value.
            oldFuture = map.put(key, newFuture);
        }

        V oldValue = joinOrNull(oldFuture);
        newFuture.complete(value);
        return oldValue;
    }


    /**
     * Returns the value stored for {@code key}; or invokes {@code loader},
     * available the result, if the key is absent.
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
     * @param loader to load the value if needed
     * @return stored value or a newly loaded one
     * @throws NullPointerException in case of a {@code null} key or loader
     */
    public final V computeIfAbsent(K key, Function<K, V> loader) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(loader);

        CompletableFuture<V> oldFuture;
        CompletableFuture<V> newFuture;
        synchronized (map) {
            oldFuture = map.get(key);

            V oldValue;
            // getNow(null) returns null for a load still in progress, so only completed non-null
            // values take this fast path.
            if (oldFuture != null && (oldValue = oldFuture.getNow(null)) != null) {
                return oldValue;
            }

            newFuture = new CompletableFuture<>();
            // register newFuture before calling the loader, so that concurrent callers wait for it
            map.put(key, newFuture);
        }

        // Waits outside the lock for an earlier in-flight load. If it produced a value, that value
        // is passed to those waiting on newFuture and the loader is not run.
        V oldValue = joinOrNull(oldFuture);
        if (oldValue != null) {
            newFuture.complete(oldValue);
            return oldValue;
        }

        V newValue;
        try {
            newValue = loader.apply(key);
        }
        catch (Throwable t) {
            // Waiters are released with null and the entry is dropped before the exception
            // propagates.
            storeNullableValue(key, newFuture, null);
            throw t;
        }

        storeNullableValue(key, newFuture, newValue);
        return newValue;
    }


    // completes the future; a null value is not kept in the cache
    private void storeNullableValue(K key, CompletableFuture<V> future, V newValue) {
        future.complete(newValue);
        if (newValue == null) {
            synchronized (map) {
                // The two-argument remove drops the entry only if it still maps to this future, so
                // a value put in the meantime is kept.
                map.remove(key, future);
            }
        }
    }


    public final void clear() {
        synchronized (map) {
            map.clear();
        }
    }


    private static <T> T joinOrNull(CompletableFuture<T> future) {
        return future != null ? future.join() : null;
    }


    private static final class LimitedMap<K, V> extends LinkedHashMap<K, V> {

        public static final float OPTIMAL_LOAD_FACTOR = 0.75f;

        private static final long serialVersionUID = -5988625683612186090L;

        private final int maximumSize;

        private LimitedMap(int maximumSize) {
            // Passing true gives access order, so eviction discards the least recently used key. A
            // table of twice maximumSize at load factor 0.75 keeps maximumSize entries below the
            // resize threshold.
            super(maximumSize * 2, OPTIMAL_LOAD_FACTOR, true);
            this.maximumSize = maximumSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after each insertion; a maximumSize of 0 evicts every entry at once.
            return this.size() > this.maximumSize;
        }
    }
}
