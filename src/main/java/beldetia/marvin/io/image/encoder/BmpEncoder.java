package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;

import javax.imageio.metadata.IIOMetadata;

/**
 * Encodes the BMP images using the image IO API.
 */
public class BmpEncoder extends ImageEncoder {

    public BmpEncoder() {
        super(BMP_FORMAT_NAME);
    }

    /**
     * The image is redrawn onto an opaque TYPE_INT_RGB copy, so any alpha is dropped before
     * writing.
     */
    @Override
    protected BufferedImage createImage(BufferedImage image) {
        return removeTransparency(image);
    }

    /**
     * Left empty so createIIOMetaData adds neither the molecule source nor any resolution nodes to
     * BMP metadata.
     */
    @Override
    protected void appendSourceAsText(final IIOMetadata meta, final String compressionMethodName) {
        // No text metadata is written for BMP.
    }

    @Override
    protected void addDimensionInfo(final IIOMetadata meta) {
        // No dimension metadata is written for BMP.
    }

    @Override
    protected String getHorizontalDPIName() {
        return "X";
    }

    @Override
    protected String getVerticalDPIName() {
        return "Y";
    }

    @Override
    protected String getDimensionNodeName() {
        return "PixelsPerMeter";
    }

    @Override
    protected String getNativeFormatName() {
        return "com.sun.imageio.plugins.bmp.BMPMetadataFormat";
    }
}
