/*
 * Produces TIFF bytes without the writer's default metadata. The image is flattened to opaque RGB,
 * and a new baseline TIFF directory carries only X and Y resolution plus an inch unit, so no
 * molecule source is written.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;

/**
 * Encodes the TIFF images using the image IO API.
 */
public class TiffEncoder extends ImageEncoderBase {

    public TiffEncoder() {
        super("tiff");
    }

    @Override
    protected BufferedImage createImage(BufferedImage image) {
        return removeTransparency(image);
    }

    /**
     * In case of TIFF no comment is added for the molecule, only the resolution fields are set.
     *
     * @return
     */
    @Override
    protected IIOMetadata createIIOMetaData() {
        // The baseline tag set is the only set the directory is built with, and it supplies all
        // three tags added below.
        final BaselineTIFFTagSet tagSet = BaselineTIFFTagSet.getInstance();
        final TIFFDirectory directory
                = new TIFFDirectory(new TIFFTagSet[]{tagSet}, null);

        // Truncated toward zero, so scale 18 gives 72 and scale 20 gives 80; each resolution is
        // stored as the rational dpi/1.
        final long dpi = (long) getDpiToScale();
        directory.addTIFFField(new TIFFField(
                tagSet.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),
                TIFFTag.TIFF_RATIONAL, 1, new long[][]{{dpi, 1}}));

        directory.addTIFFField(new TIFFField(
                tagSet.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
                TIFFTag.TIFF_RATIONAL, 1, new long[][]{{dpi, 1}}));

        /*3: Centimeter, 2: Inch*/
        directory.addTIFFField(new TIFFField(
                tagSet.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
                TIFFTag.TIFF_SHORT, 1, new char[]{BaselineTIFFTagSet.RESOLUTION_UNIT_INCH}));
        // Turns the directory into the IIOMetadata that encode pairs with the image when writing.
        return directory.getAsMetadata();
    }
}
