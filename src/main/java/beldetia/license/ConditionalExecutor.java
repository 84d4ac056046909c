/*
 * Functional contract taking an Executable; checked exceptions from it may propagate.
 */
package beldetia.license;

@FunctionalInterface
interface ConditionalExecutor {
    void execute(Executable executable) throws Exception;
}
