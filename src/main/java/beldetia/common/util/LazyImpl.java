package beldetia.common.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Lazy Caching of values obtained from a {@code Supplier<T>}.
 * <p>
 * Note: This class cannot be used directly by applications, instead use {@link LazyService}
 * or {@link Lazy#of(Supplier)}.
 *
 * @param <T> the type of value that this lazy proxy provides. 
 */
sealed class LazyImpl<T> implements Lazy<T>
        permits LazyImpl.NoRetry {
    // Non-volatile: supplier → value happens-before get → value
    // Synchronized: supplier → value happens-before (get → value, get → null)
    // Volatile:     supplier → value happens-before (get → value, get → null; get → supplier)
    volatile Supplier<T> supplier;

    /**
     * Not volatile: it is read only after a volatile read of supplier sees null, and that null is
     * written after value.
     */
    private T value;

    LazyImpl(Supplier<T> supplier) {
        this.supplier = Objects.requireNonNull(supplier);
    }

    @Override
    public final T get() {
        Supplier<T> supplier = this.supplier;
        if (supplier != null) {
            // Checked without locking, so a cached failure is rethrown without entering the
            // monitor.
            if (supplier instanceof ThrowingSupplier) {
                // A previous failure was cached: throw it again, wrapped.
                return supplier.get();
            }
            loadValue();
        }
        // Synchronized loadValue() happens-before this return (does not care about the supplier field)
        return value;
    }

    private void loadValue() {
        synchronized (this) {
            Supplier<T> supplier = this.supplier;
            if (supplier != null) {
                try {
                    value = supplier.get();
                    // Volatile write: supplier → value happens-before loaded supplier field
                    this.supplier = null;
                } catch (Throwable t) {
                    onException(t);
                    throw t;
                }
            }
        }
    }

    void onException(Throwable t) {
    }

    private record ThrowingSupplier<T>(Throwable cause) implements Supplier<T> {
        @Override
        public T get() {
            throw new LazyCalculationAlreadyFailedException(cause);
        }
    }

    static final class NoRetry<T> extends LazyImpl<T> implements LazyService<T> {
        NoRetry(Supplier<T> supplier) {
            super(supplier);
        }

        @Override
        void onException(Throwable t) {
            // Another thread may read the original supplier before a failure replaces it; when it
            // then runs the ThrowingSupplier inside loadValue, this check keeps the cached
            // original cause instead of wrapping the wrapper.
            if (!(t instanceof LazyCalculationAlreadyFailedException)) {
                supplier = new ThrowingSupplier<>(t);
            }
        }
    }
}
