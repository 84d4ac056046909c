/*
 * Base of option classes made by builders. The self-typed Builder lets subclass setters return the
 * concrete builder type for chaining.
 */
package beldetia.formats;

/**
 * Base of the option classes of export formats, made by builders.
 */
public class GeneralExportOptions {

    protected GeneralExportOptions(Builder<?> builder) {
    }

    public static abstract class Builder<T extends Builder<T>> {

        public abstract T self();

        public abstract GeneralExportOptions build();
    }
}
