/*
 * Produces JPEG bytes through the shared encode flow. The image is redrawn onto an opaque RGB
 * image, and the write parameters carry the chosen quality. Only when a molecule source is set
 * does the default metadata get the source text entry, with compression "none", and the JFIF
 * density fields.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Element;

/**
 * Encodes the JPEG images using the image IO API.
 */
public final class JpegEncoder extends ImageEncoder {

    /**
     * Percent from 0 to 100, kept in range by setQuality; the default 90 reaches the writer as
     * 0.9.
     */
    private int quality = 90;

    public JpegEncoder() {
        super(JPEG_FORMAT_NAME);
    }

    @Override
    protected ImageWriteParam createImageWriterParam() throws IOException {
        final ImageWriteParam wparam = super.createImageWriterParam();

        // The compression setters are only called when the writer reports it can compress;
        // otherwise the default parameters go out unchanged and quality has no effect.
        if (wparam.canWriteCompressed()) {
            wparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wparam.setCompressionQuality(quality / 100F);
        }
        return wparam;
    }

    /**
     * In case of JPEG the molecule source text is added without compression.
     *
     * @return
     * @throws java.io.IOException
     */
    @Override
    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    public void setQuality(final int q) {
        if ((q >= 0) && (q <= 100)) {
            this.quality = q;
        } else {
            throw new IllegalArgumentException("The quality value set to JPEGExport is not between 0 and 100.");
        }
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public BufferedImage createImage(final BufferedImage image) {
        return removeTransparency(image);
    }

    @Override
    protected String getHorizontalDPIName() {
        return "Xdensity";
    }

    @Override
    protected String getVerticalDPIName() {
        return "Ydensity";
    }

    @Override
    protected String getDimensionNodeName() {
        return "app0JFIF";
    }

    @Override
    protected String getNativeFormatName() {
        return "javax_imageio_jpeg_image_1.0";
    }

    @Override
    protected void addDimensionInfo(final IIOMetadata meta) throws IIOInvalidTreeException {
        // Edits the app0JFIF node of the native tree in place and merges it back, so the default
        // metadata must already hold that node. Density is the dpi truncated to an int: scale 18
        // gives 72 and scale 27 gives 108. A resUnits of "1" marks the densities as dots per inch
        // in JFIF.
        final Element tree = (Element) meta.getAsTree(getNativeFormatName());
        final Element jfif = (Element) tree.getElementsByTagName(getDimensionNodeName()).item(0);
        jfif.setAttribute(getHorizontalDPIName(), Integer.toString((int) getDpiToScale()));
        jfif.setAttribute(getVerticalDPIName(), Integer.toString((int) getDpiToScale()));
        jfif.setAttribute("resUnits", "1");
        meta.mergeTree(getNativeFormatName(), tree);
    }
}
