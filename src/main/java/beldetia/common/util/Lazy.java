package beldetia.common.util;

import java.util.function.Supplier;

/**
 * Proxy for lazy retrieval of a resource.
 * <p>
 * Asynchronous computation can be expressed by using a {@code Lazy<CompletableFuture<T>>}.
 * <p>
 * This interface can be considered a superset of {@link java.util.function.Supplier}.
 */
public sealed interface Lazy<T> extends Supplier<T> permits LazyService, Lazy.KnownLazy, LazyImpl {

    static <T> Lazy<T> ofKnown(T value) {
        return new KnownLazy<>(value);
    }

    static <T> Lazy<T> of(Supplier<T> supplier) {
        // By default a failure is cached and not retried.
        return of(supplier, OnFailure.CACHE_EXCEPTION);
    }

    static <T> Lazy<T> of(Supplier<T> supplier, OnFailure onFailure) {
        LazyImpl<T> impl;
        switch (onFailure) {
        case RETRY -> impl = new LazyImpl<>(supplier);
        case CACHE_EXCEPTION -> impl = new LazyImpl.NoRetry<>(supplier);
        // Reached only if OnFailure gains a constant not listed here; it also lets impl count as
        // definitely assigned.
        default -> throw new IncompatibleClassChangeError();
        }
        return impl;
    }

    /**
     * Controls what happens when the specified {@code supplier} calculation method
     * throws an exception.
     * <p>
     * For {@link #CACHE_EXCEPTION}, the exception is remembered in the returned {@link LazyService}
     * and thrown at any further retrieval of the service.
     * <p>
     * For {@link #RETRY}, the calculation is retried on the next retrieval of the service value.
     */
    enum OnFailure {
        RETRY,
        CACHE_EXCEPTION
    }

    /**
     * The component named get makes the record accessor implement Supplier.get, returning the
     * value fixed at creation, null included.
     */
    record KnownLazy<T>(T get) implements Lazy<T> {}
}
