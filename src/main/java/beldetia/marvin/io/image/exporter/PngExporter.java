package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

/**
 * Formatter for object type: {@code beldetia.struc.Molecule}
 * 
 * Saves a Molecule in PNG file.
 */
@PublicApi
@Format(name = "png", separator = ",")
public class PngExporter extends ImageExporter {

    /**
     * bits/pixel: values 1, 2, 4, 8, 24, 32
     *
     * Set the bit/pixel value
     */
    @FormatOption(name = "bitPixelValue", description = "Set the bit/pixel value", string = "b%s", order = 1)
    private final BitPixelValues bitPixelValue;


    /**
     * Omit source
     *
     * Omits saving of molecule source into image as comment.
     */
    @FormatOption(name = "No source", description = "Omits saving of molecule source into image as comment.", string = "nosource", order = 2)
    private final boolean noSource;


    /**
     * Bits per pixel values
     */
    public static enum BitPixelValues {
        /**
         * Each constant's string is what toString returns, so "b%s" yields options such as "b24".
         * These values match validBitrates in PngExport.
         */
        BlackWhite("1"),
        BlackWhiteGray("2"),
        BaseColor16("4"),
        BaseColor256("8"),
        RGBColors("24"),
        RGBColorsWithAlphaChannel("32");

        private final String value;

        private BitPixelValues(String value) {
            this.value = value;
        }

        /**
         * This returns the numeric string, not the constant name.
         */
        public String toString() {
            return value;
        }

    }

    /**
     * Builder interface for png exporter
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        /**
         * Stays null unless setBitPixelValue is called. Unlike JpegExporter.getQuality, the getter
         * then returns null, not a default.
         */
        private BitPixelValues bitPixelValue;

        private boolean noSource;


        /**
         * Sets the bit/pixel
         * 
         * @param bitPixelValues the bitPixelValue
         * @return the builder
         */
        public T setBitPixelValue(BitPixelValues bitPixelValues) {
            // Null is accepted and clears an earlier choice.
            this.bitPixelValue = bitPixelValues;
            return self();
        }

        /**
         * Sets the no source mode (omits saving of molecule source into image)
         * 
         * @return the builder
         */
        public T setNoSource() {
            this.noSource = true;
            return self();
        }


        /**
         * Builds a png format specific generator
         *
         * @return The png generator
         */
        public PngExporter build() {
            return new PngExporter(this);
        }

    }

    /**
     * This concrete builder closes the self-type recursion, so the setters return a PngBuilder.
     */
    private static class PngBuilder extends Builder<PngBuilder> {
        @Override
        public PngBuilder self() {
            return this;
        }
    }

    /**
     * Creates a PngExporter builder
     *
     * @return The image formatter's builder
     */
    public static Builder<?> builder() {
        return new PngBuilder();
    }


    protected PngExporter(Builder<?> builder) {
        super(builder);
        this.noSource = builder.noSource;
        this.bitPixelValue = builder.bitPixelValue;
    }

    /**
     * Creates an exporter with the default options
     */
    public PngExporter() {
        // By default the bit depth is null and noSource is false.
        this(builder());
    }

    /**
     * @return the bitPixelValue
     */
    public BitPixelValues getBitPixelValue() {
        return bitPixelValue;
    }

    /**
     * @return the noSource
     */
    public boolean isNoSource() {
        return noSource;
    }

}
