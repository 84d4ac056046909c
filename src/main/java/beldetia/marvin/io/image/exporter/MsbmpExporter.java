package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

/**
 * Formatter for object type: {@code beldetia.struc.Molecule}
 */
@PublicApi
@Format(name = "msbmp", separator = ",")
public class MsbmpExporter extends ImageExporter {

    /**
     * Builder interface for msbmp exporter
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        /**
         * Builds a msbmp format specific generator
         *
         * @return The msbmp generator
         */
        public MsbmpExporter build() {
            return new MsbmpExporter(this);
        }

    }

    /**
     * This concrete builder closes the self-type recursion so that builder() has an instance to
     * return.
     */
    private static class MsbmpBuilder extends Builder<MsbmpBuilder> {
        @Override
        public MsbmpBuilder self() {
            return this;
        }
    }

    /**
     * Creates a MsbmpExporter builder
     *
     * @return The image formatter's builder
     */
    public static Builder<?> builder() {
        return new MsbmpBuilder();
    }


    /**
     * There are no BMP-specific options; every setting comes from the ImageExporter builder.
     */
    protected MsbmpExporter(Builder<?> builder) {
        super(builder);
    }

}
