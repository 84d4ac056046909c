/*
 * Holds export options for the "skc" format and is built through a self-typed builder, so
 * subclasses of Builder keep their own type across chained calls. The no-argument constructor
 * applies the builder's defaults.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.BinaryExporter;
import beldetia.formats.Format;
import beldetia.formats.GeneralExportOptions;

@Format(name = "skc")
public class SkcExporter extends GeneralExportOptions implements BinaryExporter {

    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        public SkcExporter build() {
            return new SkcExporter(this);
        }
    }

    /**
     * Concrete builder returned by builder(); self() returns this so inherited option setters can
     * return SkcBuilder.
     */
    static class SkcBuilder extends Builder<SkcBuilder> {
        public SkcBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SkcBuilder();
    }

    protected SkcExporter(Builder<?> builder) {
        super(builder);
    }

    public SkcExporter() {
        this(builder());
    }
}
