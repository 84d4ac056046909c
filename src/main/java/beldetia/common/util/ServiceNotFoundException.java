package beldetia.common.util;

/**
 * Exception thrown when no implementation of a requested service is found.
 */
public final class ServiceNotFoundException extends RuntimeException {

    /**
     * Constructs an exception for the given service type.
     *
     * @param serviceType The interface of the requested service
     */
    public ServiceNotFoundException(Class<?> serviceType) {
        // A null serviceType throws NullPointerException here before the message is built.
        super("The implementation of " + serviceType.getName() + " is not found.");
    }
}
