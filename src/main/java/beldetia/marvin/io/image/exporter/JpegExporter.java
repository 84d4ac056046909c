package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

/**
 * Formatter for object type: {@code beldetia.struc.Molecule}
 * 
 * Saves a Molecule in JPEG file.
 */
@PublicApi
@Format(name = "jpeg", separator = ",")
public class JpegExporter extends ImageExporter {

    /**
     * Quality (%): values from 0 to 100
     *
     * Quality (Q): values from 0 to 100
     */
    @FormatOption(name = "quality", description = "Quality (0-100). Default: 90", string = "Q%s", order = 1)
    private final String quality;

    /**
     * No source
     *
     * Omits saving of molecule source into image as comment.
     */
    @FormatOption(name = "No source", description = "Omits saving of molecule source into image as comment.", string = "nosource", order = 2)
    private final boolean noSource;



    /**
     * Builder interface for jpeg exporter
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        /**
         * Kept as text, with null meaning "not set"; getQuality then reports 90.
         */
        private String quality;

        private boolean noSource;


        /**
         * Sets the quality of the generated jpeg
         * 
         * @param quality quality (%): values from 0 to 100
         * @return the builder
         */
        public T setQuality(int quality) {
            // There is no range check here, so values outside 0 to 100 are stored as given.
            this.quality = Integer.toString(quality);
            return self();
        }

        /**
         * Sets the No source
         * 
         * @return the builder
         */
        public T setNoSource() {
            this.noSource = true;
            return self();
        }


        /**
         * Builds a jpg format specific generator
         *
         * @return The jpeg generator
         */
        public JpegExporter build() {
            return new JpegExporter(this);
        }

    }

    /**
     * This concrete builder closes the self-type recursion, so the setters return a JpegBuilder.
     */
    private static class JpegBuilder extends Builder<JpegBuilder> {
        @Override
        public JpegBuilder self() {
            return this;
        }
    }

    /**
     * Creates a JpegExporter builder
     *
     * @return The image formatter's builder
     */
    public static Builder<?> builder() {
        return new JpegBuilder();
    }


    protected JpegExporter(Builder<?> builder) {
        super(builder);
        this.quality = builder.quality;
        this.noSource = builder.noSource;
    }

    /**
     * Creates an exporter with the default options
     */
    public JpegExporter() {
        // A fresh builder leaves quality null, so getQuality reports 90, and noSource false.
        this(builder());
    }


    /**
     * @return Quality (%): values from 0 to 100
     */
    public int getQuality() {
        // Null only when setQuality was never called.
        if (quality == null) {
            return 90;
        } else {
            return Integer.parseInt(quality);
        }
    }

    /**
     * @return the noSource
     */
    public boolean isNoSource() {
        return noSource;
    }

}
