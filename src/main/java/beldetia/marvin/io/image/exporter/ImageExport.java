/*
 * Draws molecules into raster pictures for the image formats. open resets every per-export setting
 * and parses the option string one word at a time through parseOption, which subclasses can
 * override to accept more words. convert runs each molecule through preconvert, a MolPainter
 * configured from the collected display settings, a layout that fixes the size, an empty
 * background image and painting. The picture is returned unencoded: doExportImage is where a
 * subclass encodes it, and getMolSource supplies the last converted molecule as mrv text.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.CreateImage;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the image export modules: draws each molecule with a {@link MolPainter}. Options
 * (separated by commas or white space): "w&lt;pixels&gt;", "h&lt;pixels&gt;" the picture size;
 * "transbg" a transparent background; "#rrggbb" or "#aarrggbb" the background colour; "H", "-H"
 * explicit or implicit hydrogens; "key=value" a display setting, e.g. "scale=30" (pixels per
 * Angstrom), "marginSize=5", "colorScheme=mono", "viewImplicitH=off", "atomFontSize=12".
 */
public abstract class ImageExport extends MolExportModule {

    /**
     * Commas and any of these whitespace characters separate option words.
     */
    private static final String SEPARATORS = " ,\n\r\t";

    /**
     * Scale of the last converted picture, copied from the painter after layout; it is 0 until
     * convert runs.
     */
    protected double imageScale;
    protected boolean saveSource = true;
    protected boolean transparency;
    protected Color backgroundColor = Color.WHITE;
    protected boolean compressionEnabled;
    protected boolean headless;
    protected int qualityValue = 90;

    private int width;
    private int height;
    /**
     * Insertion order is kept so the painter receives the settings in the order given. A repeated
     * key keeps its first position but takes its last value.
     */
    private final Map<String, String> display = new LinkedHashMap<>();
    /**
     * The molecule last passed to convert, as it was before preconvert; getMolSource exports it.
     */
    private Molecule source;

    /**
     * Starts an export and reads the options.
     *
     * @throws IllegalArgumentException for an unknown option or a bad value
     */
    @Override
    public Object open(String opts, MPropertyContainer props) throws MolExportException {
        super.open(opts, props);
        // Every field is reset because one module instance may run several exports; otherwise, for
        // example, transbg from an earlier export would carry over.
        imageScale = 0;
        saveSource = true;
        transparency = false;
        backgroundColor = Color.WHITE;
        compressionEnabled = false;
        headless = false;
        width = 0;
        height = 0;
        display.clear();
        String o = opts == null ? "" : opts;
        // The index moves forward only past a separator or a recognized option, so an unknown word
        // throws instead of looping forever. For example, "w200,transbg" sets width 200, skips the
        // comma, then sets transparency.
        for (int i = 0; i < o.length();) {
            if (SEPARATORS.indexOf(o.charAt(i)) >= 0) {
                i++;
                continue;
            }
            int j = parseOption(o, i);
            // parseOption returns i unchanged for a word it does not recognize.
            if (j == i) {
                throw new IllegalArgumentException("Unknown option: " + word(o, i));
            }
            i = j;
        }
        return null;
    }

    private static String word(String s, int i) {
        int j = i;
        while (j < s.length() && SEPARATORS.indexOf(s.charAt(j)) < 0) {
            j++;
        }
        return s.substring(i, j);
    }

    /**
     * Reads the option that starts at index i of the options.
     *
     * @return the index after the option at i, or i when it is not one of this class
     * @throws IllegalArgumentException for a bad value
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        String w = word(opts, i);
        int end = i + w.length();
        // H and -H are only consumed here; convertHydrogens applies them later during preconvert
        // by reading the stored options.
        if (w.equals("H") || w.equals("-H")) {
            return end;
        } else if (w.matches("[wh][0-9]+")) {
            int v = (int) readLong(opts, i + 1, end, 10, w.charAt(0) == 'w' ? "Width" : "Height");
            if (w.charAt(0) == 'w') {
                width = v;
            } else {
                height = v;
            }
            return end;
        } else if (w.equalsIgnoreCase("transbg")) {
            transparency = true;
            return end;
        } else if (w.startsWith("#")) {
            backgroundColor = parseColor(w);
            return end;
        } else if (w.indexOf('=') > 0) {
            String key = w.substring(0, w.indexOf('='));
            String value = w.substring(w.indexOf('=') + 1);
            // scale and marginSize go through MolPainterCommon.number before being stored.
            // createMolPainter later parses them with Double.parseDouble instead of setting them
            // as painter properties.
            if (key.equals("scale") || key.equals("marginSize")) {
                MolPainterCommon.number(key, value);
            } else if (key.equals("viewMolbg2d")) {
                backgroundColor = parseColor(value);
                return end;
            } else if (!new MolPainterCommon().setProperty(key, value)) {
                return i;
            }
            display.put(key, value);
            return end;
        }
        return i;
    }

    private static Color parseColor(String s) {
        // A 9-character string is '#' plus eight hex digits. It is parsed as a long because
        // aarrggbb can exceed the int range, then cast so that the alpha byte lands in the top
        // bits. For example, "#80FF0000" gives red with alpha 128.
        return s.length() == 9 ? new Color((int) Long.parseLong(s.substring(1), 16), true)
                : ColorParser.parseColor(s);
    }

    /**
     * Finds the end of the number that starts at index i.
     *
     * @return the index after the digits that start at i
     */
    protected static int findEndInt(String s, int i) {
        // Returns i itself when no digit starts there.
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Reads a number from part of a string.
     *
     * @throws IllegalArgumentException naming what when the text is no number
     */
    protected static long readLong(String s, int from, int to, int radix, String what) {
        try {
            // The text between from and to is parsed in the given radix. The message names the
            // option and quotes the text, for example Invalid Width option: "...".
            return Long.parseLong(s.substring(from, to), radix);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + what + " option: \"" + s.substring(from, to) + "\"");
        }
    }

    /**
     * Per-molecule settings; remembers the molecule as the source to embed.
     */
    protected void parseExportOptions(Molecule mol) {
        source = mol;
    }

    /**
     * Per-molecule colouring; molecules carry no colouring settings here.
     */
    protected void parseColoringOptions(Molecule mol) {
    }

    /**
     * Draws the molecule into a new picture.
     *
     * @return a raster picture (BufferedImage) of the molecule
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // These hooks see the caller's molecule, before preconvert makes the copy that is drawn.
        parseExportOptions(mol);
        parseColoringOptions(mol);
        Molecule m = preconvert(mol);
        MolPainter p = createMolPainter();
        Dimension d = initPainter(p, m);
        // Read after initPainter has laid the molecule out, so the value is the painter's scale at
        // drawing time.
        imageScale = p.getScale();
        Object img = makeImage(d);
        paint(m, p, img, d);
        return img;
    }

    /**
     * Creates the painter that draws the molecules.
     *
     * @return a painter with the display settings of the options
     */
    protected MolPainter createMolPainter() {
        MolPainter p = new MolPainter();
        // scale and marginSize go to their dedicated setters; every other setting is passed to the
        // painter's common settings in insertion order.
        display.forEach((k, v) -> {
            if (k.equals("scale")) {
                p.setScale(Double.parseDouble(v));
            } else if (k.equals("marginSize")) {
                p.setMarginSize(Double.parseDouble(v));
            } else {
                p.getCommon().setProperty(k, v);
            }
        });
        Color bg = backgroundColor;
        // transbg keeps the background's RGB but gives the painter alpha 0.
        p.setBackground(transparency ? new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0) : bg);
        return p;
    }

    /**
     * Gives the painter the molecule and lays it out.
     * @return the size of the picture
     */
    protected Dimension initPainter(MolPainter p, Molecule mol) {
        p.setMolecule(mol);
        return p.layout(width, height);
    }

    /**
     * Creates an empty picture of the given size.
     *
     * @return an ARGB picture filled with the background: with its own alpha when the alpha channel is
     * on and the format keeps it (PNG; transparent for transbg), else opaque
     */
    protected Object makeImage(Dimension d) throws MolExportException {
        // Only PngExport keeps an alpha channel; for any other format, OR-ing 0xFF000000 forces
        // the background opaque.
        boolean alpha = isAlphaChannelEnabled() && this instanceof PngExport;
        // For example, transbg with PNG gives 0x00FFFFFF (fully transparent white), while a
        // "#80FF0000" background in a non-PNG format gives 0xFFFF0000.
        return CreateImage.createEmptyBackground(d, alpha && transparency ? 0x00FFFFFF
                : alpha ? backgroundColor.getRGB() : backgroundColor.getRGB() | 0xFF000000);
    }

    /**
     * Draws into a BufferedImage (antialiased) or a Graphics2D; a null graphics draws nothing.
     */
    protected void paint(Molecule mol, MolPainter p, Object img, Dimension d) {
        if (img instanceof BufferedImage bi) {
            // A graphics context created here is disposed after painting; a Graphics2D passed in
            // belongs to the caller and is left open.
            Graphics2D g = bi.createGraphics();
            GraphicsUtil.setAntialias(g, true);
            p.paint(g, d);
            g.dispose();
        } else if (img instanceof Graphics2D g) {
            p.paint(g, d);
        }
    }

    /**
     * Returns the source molecule to embed in the picture.
     *
     * @return the molecule as mrv text, "" when the source is not saved or cannot be written
     */
    protected String getMolSource() {
        // An export failure or runtime error gives "", so the picture can still be written without
        // the embedded source.
        if (!saveSource || source == null) {
            return "";
        }
        try {
            return MolExporter.exportToFormat(source, "mrv");
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    protected boolean isAlphaChannelEnabled() {
        // Either transbg or a background colour with alpha below 255 turns the alpha channel on.
        return transparency || backgroundColor.getAlpha() < 255;
    }

    /**
     * Encodes the picture in the format of the module; this base encodes nothing.
     *
     * @return the encoded picture; none here
     */
    public byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException {
        return null;
    }
}
