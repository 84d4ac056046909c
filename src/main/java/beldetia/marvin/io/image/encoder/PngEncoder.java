/*
 * Produces PNG bytes at a configurable pixel depth. createImage turns the source into a palette
 * image for depths 1 to 8 or an opaque RGB image for 24, and leaves it as is for 32.
 * createIIOMetaData takes the base metadata, built with text compression "zip" and a newline-free
 * molecule source, and rewrites the native IHDR node to match the depth. It may add a tRNS node,
 * checks the iTXt compression flags and stores the tree back. The palette tables from
 * getColorArrays serve both the image conversion and the transparent colour lookup, so both depend
 * on bitDepth at call time.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encodes the PNG images using the image IO API.
 */
public class PngEncoder extends ImageEncoder {

    public static final String nativeMetadataFormatName = "javax_imageio_png_1.0";
    // values for the PNG/IHDR colorType
    public static final int PNG_COLOR_GRAY = 0;
    public static final int PNG_COLOR_RGB = 2;
    public static final int PNG_COLOR_PALETTE = 3;
    public static final int PNG_COLOR_RGB_ALPHA = 6;
    /**
     * Name of the native PNG metadata tree: the tree read, checked at its root by
     * normalizeCompressionFlags, and written back in createIIOMetaData.
     */
    private static final String PNG_META_FORMAT_STR = "javax_imageio_png_1.0";
    /**
     * Indexed by the colour type constants above, so 0, 2, 3 and 6 give names and slots 1 and 5
     * are null; createIIOMetaData only ever picks 0, 2, 3 or 6.
     */
    public static final String[] IHDR_colorTypeNames = { "Grayscale", null, "RGB", "Palette", "GrayAlpha", null, "RGBAlpha" };
    /**
     * Pixel depth in bits, limited by setBitDepth to 1, 2, 4, 8, 24 or 32. Changing it after
     * getImage has cached an image does not rebuild that image, since only setImage clears the
     * cache.
     */
    private int bitDepth = 32;
    /**
     * Packed 0xRRGGBB colour; only the low 24 bits are used, split into red, green and blue bytes.
     */
    private int transColor;
    /**
     * When true and the colour type is not RGBAlpha, a tRNS node is added to the tree.
     */
    private boolean transparentColorPresent = false;

    public PngEncoder() {
        super(PNG_FORMAT_NAME);
    }

    /**
     * In case of PNG we want to add comment for the molecule.
     *
     * @return
     * @throws java.io.IOException
     */
    @Override
    protected IIOMetadata createIIOMetaData() throws IOException {
        // The native tree is read after the base call, so it is taken from metadata that already
        // holds any text and dimension nodes the base call added.
        final IIOMetadata meta = super.createIIOMetaData(true);
        final IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(PNG_META_FORMAT_STR);
        final NodeList ihdr = root.getElementsByTagName("IHDR");
        //determining the IHDR node
        final IIOMetadataNode ihdrNode;
        // A missing IHDR node is created and attached, so the attributes below always have a
        // target.
        if (ihdr != null && ihdr.getLength() != 0) {
            ihdrNode = (IIOMetadataNode) ihdr.item(0);
        } else {
            ihdrNode = new IIOMetadataNode("IHDR");
            root.appendChild(ihdrNode);
        }
        // The pixel depth is mapped to the IHDR bitDepth value: 24 becomes 8 and 32 becomes 16,
        // while 1, 2, 4 and 8 are written unchanged.
        int depth = this.getBitDepth();
        if (depth == 24) {
            depth = 8;
        }
        if (depth == 32) {
            depth = 16;
        }
        ihdrNode.setAttribute("bitDepth", Integer.toString(depth));
        ihdrNode.setAttribute("filterMethod", "adaptive");
        ihdrNode.setAttribute("compressionMethod", "deflate");
        // Width and height come from getImage, so they are those of the converted, cached image,
        // which createImage keeps at the source size.
        ihdrNode.setAttribute("width", Integer.toString(getImage().getWidth()));
        ihdrNode.setAttribute("height", Integer.toString(getImage().getHeight()));
        // Chosen from the pixel depth: up to 8 bits gives a palette, as createImage makes an
        // indexed image there, 24 gives RGB, and 32 gives RGB with alpha.
        final int IHDR_colorType;
        // With the default depth 32 the last branch is taken and colorType is "RGBAlpha"; depth 4
        // gives "Palette" and depth 24 gives "RGB".
        if (getBitDepth() == 1 && getBitDepth() == 8) {
            IHDR_colorType = PNG_COLOR_GRAY;
        } else if (getBitDepth() <= 8) {
            IHDR_colorType = PNG_COLOR_PALETTE;
        } else if (getBitDepth() == 24) {
            IHDR_colorType = PNG_COLOR_RGB;
        } else {
            IHDR_colorType = PNG_COLOR_RGB_ALPHA;
        }

        ihdrNode.setAttribute("colorType", IHDR_colorTypeNames[IHDR_colorType]);

        // adding and setting tRNS node which contains transparency info
        if (IHDR_colorType != PNG_COLOR_RGB_ALPHA && transparentColorPresent) {
            // Only the RGB and Palette types get a child below; for Grayscale the tRNS node is
            // appended with no children.
            final IIOMetadataNode tRNS_node = new IIOMetadataNode("tRNS");
            if (IHDR_colorType == PNG_COLOR_RGB) {
                //if RGB colortype, than use tRNS_RGB child to define trasparency
                final IIOMetadataNode tRNS_RGB = new IIOMetadataNode("tRNS_RGB");
                // Example: transColor 0x336699 gives red 51, green 102 and blue 153.
                final int red = (transColor & 0xff0000) >> 16;
                final int green = (transColor & 0xff00) >> 8;
                final int blue = transColor & 0xff;
                tRNS_RGB.setAttribute("red", Integer.toString(red));
                tRNS_RGB.setAttribute("green", Integer.toString(green));
                tRNS_RGB.setAttribute("blue", Integer.toString(blue));
                tRNS_node.appendChild(tRNS_RGB);
            } else if (IHDR_colorType == PNG_COLOR_PALETTE) {
                //if palette colortype, than use tRNS_PaletteEntry child to define transparency
                final IIOMetadataNode tRNS_Palette = new IIOMetadataNode("tRNS_PaletteEntry");
                // A palette index from 0 to 15 gets alpha 0 on that entry; for any other result
                // the entry node is appended with no index or alpha.
                final int index = getIndexOfTransParentColor();
                if (index < 0 || index > 15) { //transparent color is not present in the palette
                } else {
                    tRNS_Palette.setAttribute("index", Integer.toString(index));
                    tRNS_Palette.setAttribute("alpha", Integer.toString(0));//alpha=0 means 100%transparency
                }
                tRNS_node.appendChild(tRNS_Palette);
            }
            root.appendChild(tRNS_node);
        }

        ihdrNode.setAttribute("interlaceMethod", "none");
        root.appendChild(ihdrNode);

        // Runs before setFromTree, so the iTXt compression flags are already in lowercase form
        // when the tree is stored; an invalid flag throws IIOInvalidTreeException and encoding
        // stops.
        normalizeCompressionFlags(root);

        // Replaces the native metadata with the edited tree, so the writer in encode receives the
        // IHDR, tRNS and iTXt values set here.
        meta.setFromTree(PNG_META_FORMAT_STR, root);

        return meta;
    }

    /*
    Normalizes the compressionFlag attribute of every iTXtEntry to "true" or "false".
    */
    private void normalizeCompressionFlags(Node root) throws IIOInvalidTreeException {
        // Walks only the direct children of the root. Inside each iTXt child, every child must be
        // an iTXtEntry whose compressionFlag exists and reads true or false in any case, or 1 or
        // 0; other top-level nodes are left alone.
        Node node = root;
        if (!node.getNodeName().equals("javax_imageio_png_1.0")) {
            fatal(node, "Root must be javax_imageio_png_1.0");
        }

        // Retrieve a node
        node = node.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            String name = node.getNodeName();

            if (name.equals("iTXt")) {
                Node iTXt_node = node.getFirstChild();

                while (iTXt_node != null) {
                    if (iTXt_node.getNodeName().equals("iTXtEntry")) {
                        hackCompressionFlagAttribute(iTXt_node, "compressionFlag", false, true);
                    } else {
                        fatal(node, "Only an iTXtEntry may be a child of an iTXt!");
                    }

                    iTXt_node = iTXt_node.getNextSibling();
                }
            }
        }

    }

    /**
     * Always throws, attaching the given node as the offending node of the exception.
     */
    private void fatal(Node node, String reason) throws IIOInvalidTreeException {
        throw new IIOInvalidTreeException(reason, node);
    }

    // We allow the strings "true" and "false" in upper or mixed case,
    // and the values "1" or "0".

    private boolean hackCompressionFlagAttribute(Node node, String name, boolean defaultValue, boolean required) throws IIOInvalidTreeException {
        // Rewrites the attribute value in place: "TRUE" or "1" becomes "true", and "False" or "0"
        // becomes "false". With required false, a missing attribute would yield defaultValue, but
        // normalizeCompressionFlags passes true, so a missing one throws.
        Node attr = node.getAttributes().getNamedItem(name);

        if (attr == null) {
            if (!required) {
                return defaultValue;
            } else {
                fatal(node,"Required attribute " + name + " not present!");
                // Impossible to get here
                return false;
            }
        } else {
            String value = attr.getNodeValue();

            if (value.equalsIgnoreCase("true") || value.equals("1")) {
                attr.setNodeValue("true");
                return true;
            } else if (value.equalsIgnoreCase("false") || value.equals("0")) {
                attr.setNodeValue("false");
                return false;
            } else {
                fatal(node,"Attribute " + name + " must be 'true' or 'false'!");
                // Impossible to get here
                return false;
            }
        }
    }

    /**
     * Depth 32 keeps the source image itself, alpha included; every lower depth redraws it onto a
     * new image of the same width and height.
     */
    protected BufferedImage createImage(final BufferedImage image) {
        if (getBitDepth() > 24) {
            return image;
        }

        final BufferedImage img;

        if (getBitDepth() <= 8) { // indexed color
            final byte[][] arrs = getColorArrays();
            // The palette size is 1 << depth, e.g. 16 entries for depth 4 and 256 for depth 8,
            // matching the length of each colour array.
            final IndexColorModel cm = new IndexColorModel(getBitDepth(), 1 << getBitDepth(), arrs[0], arrs[1], arrs[2]);
            // Depths 1, 2 and 4 use packed TYPE_BYTE_BINARY, which holds at most 4 bits per pixel;
            // depth 8 uses one byte per pixel.
            if (getBitDepth() <= 4) {
                img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
            } else {
                img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
            }
        } else { // direct color
            img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
        // Drawing copies the source onto the new image, converting its pixels to the target type;
        // with an index colour model, each pixel becomes one of the palette entries.
        img.getGraphics().drawImage(image, 0, 0, null);

        return img;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * Any value other than 1, 2, 4, 8, 24 or 32 throws and leaves the current depth in place.
     */
    public void setBitDepth(final int depth) {
        if (depth != 1 && depth != 2 && depth != 4 && depth != 8 && depth != 24 && depth != 32) {
            throw new IllegalArgumentException("Bad color depth value given for PNG export. " +
                    "Valid values are: 1, 2, 4, 8, 24, 32");
        }
        this.bitDepth = depth;
    }

    /**
     * Scans the palette for the first entry equal to transColor and returns -1 when none matches.
     * Both sides are compared as signed bytes, so a component of 0xff matches a stored (byte)
     * 0xff. It is called only for palette depths, where getColorArrays returns arrays.
     */
    private int getIndexOfTransParentColor() {
        final byte[][] arr = getColorArrays();
        for (int i = 0; i < (1 << getBitDepth()); i++) {
            if (arr[0][i] == (byte) ((transColor & 0xff0000) >> 16) &&
                    arr[1][i] == (byte) ((transColor & 0xff00) >> 8) &&
                    arr[2][i] == (byte) (transColor & 0xff)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only depths up to 8 have tables; above 8 the result is null. Each array has 1 << depth
     * entries, all zero until the fill routines set them.
     */
    private byte[][] getColorArrays() {
        if (getBitDepth() > 8) {
            return null;
        }
        final byte[] r = new byte[1 << getBitDepth()];
        final byte[] g = new byte[1 << getBitDepth()];
        final byte[] b = new byte[1 << getBitDepth()];

        // Each fill routine sets its own upper entries and then calls the next smaller one, so a
        // depth 8 palette also holds the depth 4, 2 and 1 entries at its lowest indices.
        switch (getBitDepth()) {
        case 8:
            fillColorArraysForDepth8(r, g, b);
            break;
        case 4:
            fillColorArraysForDepth4(r, g, b);
            break;
        case 2:
            fillColorArraysForDepth2(r, g, b);
            break;
        case 1:
            fillColorArraysForDepth1(r, g, b);
            break;
        }

        return new byte[][] { r, g, b };
    }

    /**
     * The nested loops fill 8 × 6 × 5 = 240 entries from index 255 down to 16, leaving indices 0
     * to 15 to the depth 4 fill.
     */
    private static void fillColorArraysForDepth8(final byte[] r, final byte[] g, final byte[] b) {
        final byte[] reds = { 0, 0x22, 0x44, 0x66, (byte) 0x88, (byte) 0xaa, (byte) 0xcc, (byte) 255 };
        final byte[] greens = { 0, 0x33, 0x66, (byte) 0x99, (byte) 0xcc, (byte) 255 };
        final byte[] blues = { 0, 0x44, 0x77, (byte) 0xaa, (byte) 255 };

        int index = 255;
        for (final byte red : reds) {
            for (final byte green : greens) {
                for (final byte blue : blues) {
                    r[index] = red;
                    g[index] = green;
                    b[index--] = blue;
                }
            }
        }
        fillColorArraysForDepth4(r, g, b);
    }

    private static void fillColorArraysForDepth4(final byte[] r, final byte[] g, final byte[] b) {
        // Sets entries 0x04 to 0x0f, then leaves indices 0 to 3 to the smaller fills.
        r[0x0f] = (byte) 0x80;
        b[0x0f] = 0;
        g[0x0f] = 0;

        b[0x0e] = 0;
        r[0x0e] = 0;
        g[0x0e] = (byte) 0x80;

        g[0x0d] = (byte) 0x80;
        r[0x0d] = (byte) 0x80;
        b[0x0d] = 0;

        g[0x0c] = 0;
        r[0x0c] = 0;
        b[0x0c] = (byte) 0x80;

        b[0x0b] = (byte) 0x80;
        r[0x0b] = (byte) 0x80;
        g[0x0b] = 0;

        r[0x0a] = 0;
        b[0x0a] = (byte) 0x80;
        g[0x0a] = (byte) 0x80;

        b[0x09] = 0;
        r[0x09] = 0;
        b[0x09] = (byte) 0xff;

        r[0x08] = (byte) 0xff;
        b[0x08] = 0;
        g[0x08] = 0;

        r[0x07] = 0;
        b[0x07] = (byte) 0xff;
        g[0x07] = (byte) 0xff;

        b[0x06] = (byte) 0xff;
        r[0x06] = (byte) 0xff;
        g[0x06] = 0;

        b[0x05] = 0;
        r[0x05] = 0;
        g[0x05] = (byte) 0xff;

        g[0x04] = (byte) 0xff;
        r[0x04] = (byte) 0xff;
        b[0x04] = 0;
        fillColorArraysForDepth2(r, g, b);
    }

    private static void fillColorArraysForDepth2(final byte[] r, final byte[] g, final byte[] b) {
        // Sets indices 2 and 3; the depth 1 fill then supplies 0 and 1, which completes the 4
        // entries of a depth 2 palette.
        b[3] = (byte) 0x80;
        g[3] = (byte) 0x80;
        r[3] = (byte) 0x80;

        b[2] = (byte) 0xc0;
        g[2] = (byte) 0xc0;
        r[2] = (byte) 0xc0;
        fillColorArraysForDepth1(r, g, b);
    }

    private static void fillColorArraysForDepth1(final byte[] r, final byte[] g, final byte[] b) {
        // Indices 0 and 1 are the two entries of a depth 1 palette and the lowest entries of every
        // larger one.
        b[1] = (byte) 0xff;
        g[1] = (byte) 0xff;
        r[1] = (byte) 0xff;

        b[0] = 0;
        g[0] = 0;
        r[0] = 0;
    }

    /**
     * Newlines are removed before the text entry is built, so "a\nb" becomes "ab"; carriage
     * returns are kept.
     */
    @Override
    public String getMolSource() {
        return this.molSource.replace("\n", "");
    }
}
