/*
 * Builds lazy, cached lookups of a service provider through ServiceLoader. Every of and ofFiltered
 * overload ends in the class-loader ofFiltered, which checks its arguments and wraps a loadService
 * call in a LazyImpl.NoRetry, so no lookup runs until the first get. That first get runs
 * loadService once and keeps the provider it finds, or null, for later calls. If the lookup
 * throws, the first get rethrows that exception and every later get throws
 * LazyCalculationAlreadyFailedException wrapping it, without searching again.
 */
package beldetia.common.util;

import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Lazy retrieval of service as described by {@link ServiceLoader}.
 */
public sealed interface LazyService<T> extends Lazy<T>, Supplier<T>
        permits LazyImpl.NoRetry {

    /**
     * Decides in loadService whether an empty search throws ServiceNotFoundException or yields
     * null, and a null result is then cached like any value.
     */
    enum WhenNotFound {
        THROW_EXCEPTION,
        RETURN_NULL
    }

    static <T> LazyService<T> of(
            Class<? extends T> serviceType, Class<?> context,
            WhenNotFound whenNotFound) {
        return ofFiltered(serviceType, context, null, whenNotFound);
    }

    static <T> LazyService<T> of(
            Class<? extends T> serviceType, ClassLoader classLoader,
            WhenNotFound whenNotFound) {
        return ofFiltered(serviceType, classLoader, null, whenNotFound);
    }

    static <T> LazyService<T> ofFiltered(
            Class<? extends T> serviceType, Class<?> context,
            Predicate<Class<? extends T>> filter,
            WhenNotFound whenNotFound) {
        // A class whose getClassLoader returns null is rejected by the null check in the overload
        // called here.
        return ofFiltered(
                serviceType, context.getClassLoader(),
                filter, whenNotFound);
    }

    static <T> LazyService<T> ofFiltered(
            Class<? extends T> serviceType, ClassLoader classLoader,
            Predicate<Class<? extends T>> filter,
            WhenNotFound whenNotFound) {
        Objects.requireNonNull(serviceType);
        Objects.requireNonNull(classLoader);
        return new LazyImpl.NoRetry<>(
                () -> loadService(serviceType, classLoader, filter, whenNotFound));
    }

    private static <T> T loadService(
            Class<? extends T> type, ClassLoader classLoader,
            Predicate<Class<? extends T>> filter,
            WhenNotFound whenNotFound) {
        ServiceLoader<? extends T> loader = ServiceLoader.load(type, classLoader);
        Optional<? extends T> optional;
        // A filter sees each provider's type before that provider is created, so only the matching
        // provider is instantiated.
        if (filter == null) {
            optional = loader.findFirst();
        } else {
            optional = loader.stream()
                    .filter(provider -> filter.test(provider.type()))
                    .findFirst()
                    .map(ServiceLoader.Provider::get);
        }
        return switch (whenNotFound) {
        case THROW_EXCEPTION -> optional.orElseThrow(() -> new ServiceNotFoundException(type));
        case RETURN_NULL -> optional.orElse(null);
        // Handle IncompatibleChangeError for possible new enum value
        default -> throw new IncompatibleClassChangeError();
        };
    }
}
