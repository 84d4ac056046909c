package beldetia.common.util;

import java.lang.ref.Cleaner;

/**
 * A simle wrapper around {@link java.lang.ref.Cleaner Cleaner}
 * that assures that the exceptions thrown by the underlying resource closing
 * operation is {@link ResourceClosingException wrapped}.
 */
public final class ResourceCleaner {

    public static final class ResourceClosingException extends RuntimeException {
        public ResourceClosingException(Throwable cause) {
            super(cause);
        }
    }


    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }


    /**
     * Holder idiom: the Cleaner and its thread are created only on the first registration.
     */
    private static final class Holder {
        static final Cleaner cleaner = Cleaner.create();
    }


    /**
     * Returned for null resources, so callers can call clean() unconditionally; it does nothing.
     */
    public static Cleaner.Cleanable nop() {
        return () -> {};
    }


    /**
     * Registers a cleaning action for the provided resource, if it is not {@code null}.
     *
     * @param owner Object to be monitored for reachability
     * @param closeable Resource to be closed
     *
     * @return A {@link Cleaner.Cleanable} registered to free the resource.
     */
    public static Cleaner.Cleanable register(Object owner, AutoCloseable closeable) {
        // The cleaning action captures only the resource, never owner. If it held owner, owner
        // would stay reachable and would never be cleaned.
        return closeable == null ? nop() : Holder.cleaner.register(owner, close(closeable));
    }


    /**
     * Registers a cleaning action for the provided resource, if it is not {@code null}.
     *
     * @param owner Object to be monitored for reachability
     * @param target Object to be passeed to the cleaning action function
     * @param cleaningAction {@link ThrowingConsumer} with a cleaning action
     *
     * @return A {@link Cleaner.Cleanable} registered to free the resource.
     */
    public static <T> Cleaner.Cleanable register(Object owner, T target, ThrowingConsumer<T> cleaningAction) {
        return target == null ? nop() : Holder.cleaner.register(owner, close(target, cleaningAction));
    }


    private static Runnable close(AutoCloseable closeable) {
        return () -> {
            try {
                closeable.close();
            }
            catch (Exception e) {
                // Wrapped because Runnable cannot throw checked exceptions. When clean() is called
                // directly, the caller receives this exception.
                throw new ResourceClosingException(e);
            }
        };
    }


    private static <T> Runnable close(T target, ThrowingConsumer<T> cleaningAction) {
        return () -> {
            try {
                cleaningAction.accept(target);
            }
            catch (Exception e) {
                throw new ResourceClosingException(e);
            }
        };
    }
}
