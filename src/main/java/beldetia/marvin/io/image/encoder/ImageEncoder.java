package beldetia.marvin.io.image.encoder;

import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class deals with the JAvaImage and meta data conversion.
 */
public abstract class ImageEncoder extends ImageEncoderBase {

    public static final String JPEG_FORMAT_NAME = "jpg";
    public static final String PNG_FORMAT_NAME = "png";
    public static final String BMP_FORMAT_NAME = "bmp";

    /**
     * Empty means no source, and createIIOMetaData then leaves the writer's default metadata
     * untouched.
     */
    protected String molSource = "";

    protected ImageEncoder(String writerFormatStr) {
        super(writerFormatStr);
    }

    public void setMolSource(final String source) {
        this.molSource = source;
    }

    public String getMolSource() {
        return this.molSource;
    }

    @Override
    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    /**
     * Metadata is built for the converted image from getImage, so its type matches what encode
     * writes. Text and resolution are added only when molSource is non-empty. A null molSource
     * throws NullPointerException here.
     */
    protected IIOMetadata createIIOMetaData(boolean useCompression) throws IOException {
        final IIOMetadata meta = getImageWriter().
                getDefaultImageMetadata(ImageTypeSpecifier.
                        createFromRenderedImage(getImage()), createImageWriterParam());
        if (meta != null && !molSource.isEmpty()) {
            // The text goes in first because appendSourceAsText rebuilds the metadata through
            // setFromTree. The dimension nodes are merged in afterwards.
            appendSourceAsText(meta, ( useCompression ? "zip" : "none" ));
            addDimensionInfo(meta);
            return meta;
        } else {
            return meta;
        }
    }

    /**
     * Works on the standard format tree and adds one TextEntry keyed "molSource" under the first
     * Text node, creating that node when the tree has none. The getMolSource call is virtual, so
     * subclasses can alter the stored text.
     */
    protected void appendSourceAsText(final IIOMetadata meta, final String compressionMethodName) throws IIOInvalidTreeException {
        final IIOMetadataNode metaroot = (IIOMetadataNode) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);

        //remove the nodes that not Text
        for (int i = 0; i < metaroot.getChildNodes().getLength(); i++) {
            if (!metaroot.getChildNodes().item(i).getNodeName().equals("Text")) {
                metaroot.removeChild(metaroot.getChildNodes().item(i));
            }
        }

        final NodeList textNodes = metaroot.getElementsByTagName("Text");
        final Node textNode;
        if (textNodes != null && textNodes.getLength() != 0) {
            textNode = textNodes.item(0);
        } else {
            textNode = new IIOMetadataNode("Text");
            metaroot.appendChild(textNode);
        }
        final IIOMetadataNode textEntry = new IIOMetadataNode("TextEntry");
        textEntry.setAttribute("keyword", "molSource");
        textEntry.setAttribute("value", getMolSource());
        textEntry.setAttribute("encoding", "UTF-8");
        textEntry.setAttribute("language", "EN-US");
        textEntry.setAttribute("compression", compressionMethodName);
        textNode.appendChild(textEntry);
        meta.setFromTree(IIOMetadataFormatImpl.standardMetadataFormatName, metaroot);
    }

    /**
     * Defaults to the standard format, whose Dimension node holds HorizontalPixelSize and
     * VerticalPixelSize. Format subclasses override these four names together.
     */
    protected String getNativeFormatName() {
        return IIOMetadataFormatImpl.standardMetadataFormatName;
    }

    protected String getDimensionNodeName() {
        return "Dimension";
    }

    protected String getVerticalDPIName() {
        return "VerticalPixelSize";
    }

    protected String getHorizontalDPIName() {
        return "HorizontalPixelSize";
    }

    /**
     * Converts dots per inch to dots per millimetre: 72 dpi / 2.54 = 28.35 per cm, then / 10 =
     * about 2.835 per mm.
     */
    protected static double getDotPerMiliMeter(double dpi) {
        double dotPerCentiMeter = dpi / 2.54;
        return dotPerCentiMeter / 10.0;
    }

    /**
     * Adds a node named the given nodeName, with attName attribute and its value attValue, to
     * parent.
     *
     * @param parent
     * @param name
     * @param attName
     * @param attValue
     */
    protected void appendSimpleNode(final IIOMetadataNode parent, final String name, final String attName, final String attValue) {
        final IIOMetadataNode node = new IIOMetadataNode(name);
        node.setAttribute(attName, attValue);
        parent.appendChild(node);
    }

    /**
     * Wraps the node to a rott named node, and merges it into the given meta as a tree.
     *
     * @param meta
     * @param node
     * @throws IIOInvalidTreeException
     */
    protected void mergeToRoot(final IIOMetadata meta, final Node node) throws IIOInvalidTreeException {
        // mergeTree needs the wrapper root to carry the same format name that is passed to it.
        final IIOMetadataNode root = new IIOMetadataNode(this.getNativeFormatName());
        root.appendChild(node);
        meta.mergeTree(getNativeFormatName(), root);
    }

    /**
     * Crates the dimension node and returns it. It also updates the given meta by merging the new
     * dimension node into it.
     *
     * @param meta
     * @return the created dimension node
     * @throws IIOInvalidTreeException
     */
    protected Node createDimensionNode(final IIOMetadata meta) throws IIOInvalidTreeException {
        // The new node is merged at once. addDimensionInfo then adds the pixel sizes and merges it
        // a second time.
        final IIOMetadataNode dimensionNode = new IIOMetadataNode(getDimensionNodeName());
        appendSimpleNode(dimensionNode, "PixelAspectRatio", "value", "1");
        appendSimpleNode(dimensionNode, "ImageOrientation", "value", "Normal");
        mergeToRoot(meta, dimensionNode);
        return dimensionNode;
    }

    /**
     * Both axes get the same value, derived from the scale. The default scale of 18 gives 72 dpi,
     * which is written as about 2.8346.
     */
    protected void addDimensionInfo(final IIOMetadata meta) throws IIOInvalidTreeException {
        final IIOMetadataNode metaroot = (IIOMetadataNode) meta.getAsTree(getNativeFormatName());
        final IIOMetadataNode dimensionNode = getDimensionNode(meta, metaroot);
        appendSimpleNode(dimensionNode, getHorizontalDPIName(), "value", String.valueOf(getDotPerMiliMeter(getDpiToScale())));
        appendSimpleNode(dimensionNode, getVerticalDPIName(), "value", String.valueOf(getDotPerMiliMeter(getDpiToScale())));
        mergeToRoot(meta, dimensionNode);
    }

    /**
     * Returns the dimension node in case of it came with the native meta data for this format, or
     * creates a new one. The dimension node contains the information about the horizontal and
     * vertical DPI (dot per mm unit).
     *
     * @param meta
     * @param metaroot
     * @return The dimension node from meta or a newly created one.
     * @throws IIOInvalidTreeException
     */
    protected IIOMetadataNode getDimensionNode(final IIOMetadata meta, final IIOMetadataNode metaroot) throws IIOInvalidTreeException {
        // Only direct children of the root are searched, and the first one whose name matches
        // wins.
        final NodeList nl = metaroot.getChildNodes();
        Node dimensionNode = null;
        boolean dimensionNodeFound = false;
        for (int i = 0; i < nl.getLength() && !dimensionNodeFound; i++) {
            if (nl.item(i).getNodeName().equals(getDimensionNodeName())) {
                dimensionNode = nl.item(i);
                dimensionNodeFound = true;
            }
        }
        if (!dimensionNodeFound) {
            dimensionNode = createDimensionNode(meta);
        }
        return (IIOMetadataNode) dimensionNode;
    }
}
