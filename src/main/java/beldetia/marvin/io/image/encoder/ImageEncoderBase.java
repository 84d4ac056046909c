package beldetia.marvin.io.image.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

public abstract class ImageEncoderBase {

    private final String writerFormatStr;
    private BufferedImage image = null;
    private ImageWriter writer = null;
    /**
     * Holds the result of createImage for the current image. setImage clears it, so the next
     * getImage rebuilds it.
     */
    private BufferedImage cachedImage;

    /**
     * 18 corresponds to 72 DPI; see getDpiToScale.
     */
    private double scale = 18.0;

    protected ImageEncoderBase(String writerFormatStr) {
        this.writerFormatStr = writerFormatStr;
    }

    /**
     * The try block closes the image stream, which flushes everything into the byte array before
     * it is read out.
     */
    public final byte[] encode() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try (ImageOutputStream imgStream = ImageIO.createImageOutputStream(stream)) {

            ImageWriter w = getImageWriter();
            w.setOutput(imgStream);
            IIOImage iioImage = new IIOImage(getImage(), null, createIIOMetaData());
            w.write(null, iioImage, createImageWriterParam());
        }

        return stream.toByteArray();
    }

    protected abstract BufferedImage createImage(BufferedImage image);

    /**
     * Gets the modified image or the original image of there was no modification.
     */
    public final BufferedImage getImage() {
        if (cachedImage == null) {
            cachedImage = createImage(image);
        }
        return cachedImage;
    }

    /**
     * Sets the image for encoder. The given image will be used in the encode method.
     *
     * @param img
     */
    public final void setImage(final BufferedImage img) {
        this.image = img;
        this.cachedImage = null;
    }

    /**
     * The first writer found is cached and reused by every later encode call.
     */
    protected final ImageWriter getImageWriter() throws IOException {
        if (writer != null) {
            return writer;
        } else {
            return createImageWriter(writerFormatStr);
        }
    }

    private ImageWriter createImageWriter(final String formatName) throws IOException {
        final Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formatName);
        // Only the first writer registered for the format is used. With none registered, encoding
        // fails with an IOException.
        if (iter.hasNext()) {
            writer = iter.next();
            return writer;
        } else {
            throw new IOException("The writer for " + formatName + " coud not be created.");
        }
    }

    protected ImageWriteParam createImageWriterParam() throws IOException {
        return getImageWriter().getDefaultWriteParam();
    }

    protected abstract IIOMetadata createIIOMetaData() throws IOException;

    /**
     * This method provides a new DPI value for the encoder to modify its DPI settings.
     *
     * @return the DPI derived from the current scale
     */
    protected final double getDpiToScale() {
        // Linear in scale: 18 gives 72 DPI, 25 gives 100, 36 gives 144.
        return this.scale / 18.0 * 72.0;
    }

    public final void setScale(final double scale) {
        this.scale = scale;
    }

    /**
     * Creates an image with the same width and heigth as the given image has, and with no
     * transparency. Thus creating an image of BufferedImage.TYPE_INT_RGB.
     *
     * @param original Image to remove the alpha channel
     * @return A new image without alpha as an RGB image
     */
    protected static BufferedImage removeTransparency(final BufferedImage original) {
        // A fresh TYPE_INT_RGB image starts with all pixels zero, so transparent areas of the
        // original end up black.
        final BufferedImage img = new BufferedImage(original.getWidth(), original.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.drawImage(original, 0, 0, null);
        return img;
    }
}
