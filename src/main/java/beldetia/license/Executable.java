/*
 * Zero-argument action that may throw any checked exception, handed to ConditionalExecutor.
 */
package beldetia.license;

@FunctionalInterface
interface Executable {
    void execute() throws Exception;
}
