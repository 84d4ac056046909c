/*
 * Encodes one small known picture with the PNG, JPEG, BMP and TIFF encoders, decodes the bytes
 * with ImageIO's own readers, and checks sample pixels and the format-neutral metadata. picture()
 * builds the input, read() wraps encoded bytes in a reader, assertPixels samples up to five fixed
 * points, and standard() and dpi() pull text entries and resolution out of the standard metadata
 * tree. The expected values record which outputs keep transparency: full-depth PNG returns the
 * transparent block unchanged, while 24-bit and 4-bit PNG, JPEG, BMP and TIFF all return black
 * there. The tests also expect the resolution in dpi to be four times the encoder scale.
 */
package beldetia.marvin.io.image.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;

class ImageEncodersTest {

    /**
     * Colours are ARGB ints with alpha in the top byte, which is how getRGB reports pixels, so
     * they can be compared to decoded pixels directly.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Zero alpha, so a format that drops the alpha channel is expected to return this block as
     * opaque BLACK.
     */
    private static final int CLEAR = 0x00000000;

    /** 16 x 16 picture of 8 x 8 blocks: red, green / blue, transparent. */
    private static BufferedImage picture() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        int[] blocks = {RED, GREEN, BLUE, CLEAR};
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Block index is y / 8 * 2 + x / 8; for example (12, 4) gives 0 * 2 + 1 = 1,
                // GREEN, and (12, 12) gives 1 * 2 + 1 = 3, CLEAR.
                img.setRGB(x, y, blocks[y / 8 * 2 + x / 8]);
            }
        }
        // Gives the first sample point (1, 1) a colour of its own inside the red block.
        img.setRGB(1, 1, WHITE);
        return img;
    }

    private static ImageReader read(String format, byte[] data) throws IOException {
        // Takes the first reader registered for the format name; next() throws
        // NoSuchElementException when there is none.
        ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        return reader;
    }

    private static void assertPixels(BufferedImage img, int... expected) {
        // Sample points in order: the white pixel, then the centres of the red, green, blue and
        // transparent blocks.
        int[][] at = {{1, 1}, {4, 4}, {12, 4}, {4, 12}, {12, 12}};
        // Only as many points as there are expected values are checked, so passing two colours
        // checks (1, 1) and (4, 4) only.
        for (int i = 0; i < expected.length; i++) {
            // Compared as hex strings so a failure prints readable colours.
            assertEquals(Integer.toHexString(expected[i]), Integer.toHexString(img.getRGB(at[i][0], at[i][1])), "pixel " + i);
        }
    }

    private static IIOMetadataNode standard(IIOMetadata meta, String name) {
        // The standard tree has the same element names for every format, so one lookup serves PNG,
        // JPEG and TIFF.
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
        // Takes the first element of that name; when there is none this returns null and the
        // caller fails on it.
        return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
    }

    private static double dpi(IIOMetadata meta) {
        // HorizontalPixelSize is millimetres per pixel, so 25.4 millimetres per inch divided by it
        // gives dots per inch; 0.254 gives 100.
        return 25.4 / Double.parseDouble(standard(meta, "HorizontalPixelSize").getAttribute("value"));
    }

    @Test
    void pngKeepsPixelsResolutionAndMoleculeSource() throws IOException {
        PngEncoder png = new PngEncoder();
        png.setImage(picture());
        // Holds a line break and a non-ASCII letter; the test expects the break to come back as a
        // space and é unchanged.
        png.setMolSource("CCO\n é");
        // A scale of 25 is expected to come out as 100 dpi.
        png.setScale(25);
        ImageReader reader = read("png", png.encode());

        assertPixels(reader.read(0), WHITE, RED, GREEN, BLUE, CLEAR);
        IIOMetadata meta = reader.getImageMetadata(0);
        IIOMetadataNode text = standard(meta, "TextEntry");
        assertEquals("molSource", text.getAttribute("keyword"));
        assertEquals("CCO é", text.getAttribute("value"));
        assertEquals(100, dpi(meta), 0.1);
    }

    @Test
    void pngBitDepthsReduceColours() throws IOException {
        PngEncoder png = new PngEncoder();
        png.setImage(picture());
        png.setBitDepth(24);
        // At 24 bits the alpha is gone, so the transparent block decodes as opaque black.
        assertPixels(read("png", png.encode()).read(0), WHITE, RED, GREEN, BLUE, BLACK);
        png.setBitDepth(4);
        png.setImage(picture());
        assertPixels(read("png", png.encode()).read(0), WHITE, RED, GREEN, BLUE, BLACK);
        png.setBitDepth(1);
        png.setImage(picture());
        // At 1 bit only two points are checked: the white pixel stays white and the red block
        // turns black.
        assertPixels(read("png", png.encode()).read(0), WHITE, BLACK);
        // An unsupported depth is refused and the depth set before it, 1, is kept.
        assertThrows(IllegalArgumentException.class, () -> png.setBitDepth(3));
        assertEquals(1, png.getBitDepth());
    }

    @Test
    void jpegBmpAndTiffAreOpaque() throws IOException {
        JpegEncoder jpeg = new JpegEncoder();
        jpeg.setImage(picture());
        jpeg.setScale(25);
        jpeg.setMolSource("CCO");
        ImageReader reader = read("jpeg", jpeg.encode());
        BufferedImage img = reader.read(0);
        // JPEG is lossy, so only the four block centres are checked, without the single white
        // pixel, and the transparent block is expected black.
        int[] expected = {RED, GREEN, BLUE, BLACK};
        int[][] at = {{4, 4}, {12, 4}, {4, 12}, {12, 12}};
        for (int i = 0; i < 4; i++) {
            int got = img.getRGB(at[i][0], at[i][1]);
            // Shifts 0, 8 and 16 cover blue, green and red; each channel may differ by up to 31,
            // and alpha is not compared.
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Math.abs((got >> shift & 0xFF) - (expected[i] >> shift & 0xFF)) < 32, Integer.toHexString(got));
            }
        }
        assertEquals(100, dpi(reader.getImageMetadata(0)), 0.1);
        assertEquals("CCO", standard(reader.getImageMetadata(0), "TextEntry").getAttribute("value"));
        // Quality above 100 is rejected.
        assertThrows(IllegalArgumentException.class, () -> jpeg.setQuality(101));

        BmpEncoder bmp = new BmpEncoder();
        bmp.setImage(picture());
        // BMP has no alpha here, so the transparent block reads black, while the other points
        // match exactly.
        assertPixels(read("bmp", bmp.encode()).read(0), WHITE, RED, GREEN, BLUE, BLACK);

        TiffEncoder tiff = new TiffEncoder();
        tiff.setImage(picture());
        // A scale of 36 is expected as 144 dpi, the same factor of four as for PNG and JPEG.
        tiff.setScale(36);
        reader = read("tiff", tiff.encode());
        assertPixels(reader.read(0), WHITE, RED, GREEN, BLUE, BLACK);
        assertEquals(144, dpi(reader.getImageMetadata(0)), 0.1);
    }
}
