/*
 * Exports molecules and reactions through MolExporter as PNG, JPEG, BMP, TIFF, SVG, PDF, EPS, EMF
 * and POV-Ray. It checks raster output by decoding it with ImageIO and vector output by searching
 * its text or bytes. Format strings are a format name, optionally followed by a colon and
 * comma-separated options such as w, h, scale, transbg, a background colour or rendering settings.
 * Most raster checks render twice with one option or structural detail changed and compare
 * dark-pixel counts, so they test that something extra is drawn without pinning exact pixels. A
 * few compare whole pixel arrays to show that two inputs draw identically.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs: drawing molecules and reactions into the image and vector formats through MolExporter.
 */
class ImageExportTest {

    @BeforeAll
    static void headless() {
        // Set before any export so that AWT can render without a display; it only takes effect if
        // AWT has not yet started in this JVM.
        System.setProperty("java.awt.headless", "true");
    }

    /** Ethane laid out along x: its bond crosses the centre of the picture. */
    private static Molecule ethane() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6);
        MolAtom b = new MolAtom(6);
        // Only the second atom is placed, 1.54 along x; the tests expect the single bond to come
        // out horizontal through the picture's centre.
        b.setLocation(new DPoint3(1.54, 0, 0));
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b));
        // Marks the coordinates as 2D; compare povLaysOutAMoleculeWithoutCoordinates, where an
        // imported SMILES string carries none.
        m.setDim(2);
        return m;
    }

    private static BufferedImage image(Molecule m, String fmt) throws IOException {
        // ImageIO.read returns null when no reader recognises the bytes, so an unreadable export
        // fails on the first pixel access.
        return ImageIO.read(new ByteArrayInputStream(MolExporter.exportToBinFormat(m, fmt)));
    }

    private static boolean dark(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x, y);
        // Dark means R + G + B below 300 out of 765: pure red (255) counts as dark, a mid grey of
        // 128 per channel (384) does not.
        return ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 300;
    }

    /** Pixels whose colour is neither grey nor the background: coloured atom labels. */
    private static int coloured(BufferedImage img, int rgbMask) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 255;
                int g = (rgb >> 8) & 255;
                int b = rgb & 255;
                // Only two masks are told apart: 0xFF0000 tests the red channel, anything else
                // tests blue.
                int max = rgbMask == 0xFF0000 ? r : b;
                // A pixel counts when the chosen channel exceeds the smallest by more than 100 and
                // is the largest; for example (230, 40, 40) counts as red, while white and greys
                // fail because their channels are close.
                if (max - Math.min(r, Math.min(g, b)) > 100 && max >= Math.max(r, Math.max(g, b))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /**
     * Returns the arrow of a reaction picture, the longest dark run of a row: the row, the first
     * and the last column.
     */
    private static int[] arrow(BufferedImage img) {
        // Stays {0, 0, 0} when the picture has no dark pixel.
        int[] arrow = new int[3];
        // best spans all rows while run restarts on each row; the strict comparison keeps the
        // topmost, then leftmost, run when two are equally long.
        for (int y = 0, best = 0; y < img.getHeight(); y++) {
            for (int x = 0, run = 0; x < img.getWidth(); x++) {
                run = dark(img, x, y) ? run + 1 : 0;
                if (run > best) {
                    best = run;
                    // The run ends at x inclusive, so it starts at x - run + 1; a run of 5 ending
                    // at column 9 starts at column 5.
                    arrow = new int[] {y, x - run + 1, x};
                }
            }
        }
        return arrow;
    }

    private static int darkCount(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += dark(img, x, y) ? 1 : 0;
            }
        }
        return n;
    }

    private static int longestDarkRun(BufferedImage img) {
        int best = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            int run = 0;
            for (int x = 0; x < img.getWidth(); x++) {
                run = dark(img, x, y) ? run + 1 : 0;
                best = Math.max(best, run);
            }
        }
        return best;
    }

    @Test
    void pngExportDrawsTheBondsAtTheRequestedSize() throws IOException {
        // Explicit w and h fix the picture size, so its centre is (100, 75).
        BufferedImage img = image(ethane(), "png:w200,h150");
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());
        assertTrue(dark(img, 100, 75), "the bond crosses the centre");
        assertFalse(dark(img, 100, 20), "nothing above the bond");
        assertFalse(dark(img, 2, 2), "white background");
    }

    @Test
    void reactionPngHasItsArrow() throws IOException {
        BufferedImage rxn = image(MolImporter.importMol("CC>>CO"), "png");
        // the arrow is longer than any bond at the default scale (28 pixels)
        assertTrue(longestDarkRun(rxn) > 40, "arrow found");
        // A molecule without an arrow stays under the 40-pixel bound that the reaction exceeds.
        assertTrue(longestDarkRun(image(MolImporter.importMol("CCO"), "png")) < 40);
    }

    @Test
    void otherRasterFormatsAreReadableAtTheRequestedSize() throws IOException {
        // BMP is named msbmp in MolExporter format strings.
        for (String f : new String[] {"jpeg", "msbmp", "tiff"}) {
            BufferedImage img = image(ethane(), f + ":w120,h90");
            assertEquals(120, img.getWidth(), f);
            assertEquals(90, img.getHeight(), f);
            // (60, 45) is the centre of the 120 x 90 picture.
            assertTrue(dark(img, 60, 45), f);
        }
    }

    @Test
    void svgIsADocumentWithDrawingAndTheSource() throws IOException {
        String svg = MolExporter.exportToFormat(MolImporter.importMol("CCO"), "svg");
        assertTrue(svg.contains("<svg"));
        assertTrue(svg.contains("<path"), "bonds and labels are drawn");
        assertTrue(svg.contains("<cml>"), "the molecule source is embedded");
        // The nosource option leaves the embedded CML out.
        assertFalse(MolExporter.exportToFormat(MolImporter.importMol("CCO"), "svg:nosource").contains("<cml>"));
    }

    @Test
    void vectorDocumentsHoldDrawingOperations() throws IOException {
        Molecule m = MolImporter.importMol("CC(=O)O");
        // ISO-8859-1 maps every byte to one character, so binary parts of the PDF cannot break the
        // text search.
        String pdf = new String(MolExporter.exportToBinFormat(m, "pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Page") && pdf.trim().endsWith("%%EOF"));
        String eps = new String(MolExporter.exportToBinFormat(m, "eps"), StandardCharsets.ISO_8859_1);
        assertTrue(eps.startsWith("%!PS-Adobe") && eps.contains("%%BoundingBox"));
        byte[] emf = MolExporter.exportToBinFormat(m, "emf");
        // An EMF file starts with its header record, type 1 in the record's little-endian first
        // word, with the " EMF" signature at byte 40.
        assertEquals(1, emf[0], "EMR_HEADER record");
        assertEquals(" EMF", new String(emf, 40, 4, StandardCharsets.ISO_8859_1));
        assertTrue(emf.length > 1000, "records follow the header");
    }

    @Test
    void povSceneHasASphereForEachAtom() throws IOException {
        String pov = MolExporter.exportToFormat(ethane(), "pov");
        assertTrue(pov.startsWith("camera"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "sphere {" matches, one per atom.
        assertEquals(2, pov.split("sphere \\{", -1).length - 1);
    }

    @Test
    void povLaysOutAMoleculeWithoutCoordinates() throws IOException {
        String pov = MolExporter.exportToFormat(MolImporter.importMol("CCO"), "pov");
        // Cuts each sphere line at its first '>', leaving the centre, and expects three distinct
        // centres for the three heavy atoms after layout.
        assertEquals(3, pov.lines().filter(l -> l.contains("sphere")).map(l -> l.substring(0, l.indexOf('>'))).distinct().count(), pov);
        assertFalse(pov.contains(", 0.0000, 1 pigment"), pov);
    }

    @Test
    void sizeOptions() throws IOException {
        BufferedImage def = image(ethane(), "png");
        // A larger scale than the default must widen the picture by more than 20 pixels.
        BufferedImage big = image(ethane(), "png:scale=36.36");
        assertTrue(big.getWidth() > def.getWidth() + 20, "a bigger scale gives a bigger picture");
        BufferedImage wide = image(ethane(), "png:w300");
        assertEquals(300, wide.getWidth());
        // With only w given, the height follows the drawing's proportions, so it lies between the
        // default height and 300.
        assertTrue(wide.getHeight() > def.getHeight() && wide.getHeight() < 300, "proportions kept");
        // An unsigned shift by 24 isolates alpha; 0 means fully transparent.
        assertEquals(0, image(ethane(), "png:transbg").getRGB(1, 1) >>> 24, "transparent background");
        assertEquals(0xFF000000, image(ethane(), "png:#000000").getRGB(1, 1));
        // Unknown options and unknown option values are refused with IllegalArgumentException
        // rather than ignored.
        assertThrows(IllegalArgumentException.class, () -> MolExporter.exportToBinFormat(ethane(), "emf:bogus"));
        assertThrows(IllegalArgumentException.class, () -> MolExporter.exportToBinFormat(ethane(), "png:colorScheme=pink"));
    }

    @Test
    void labelsChargesAndColourScheme() throws IOException {
        Molecule oxygen = MolImporter.importMol("CO");
        assertTrue(coloured(image(oxygen, "png"), 0xFF0000) > 5, "cpk draws the O label red");
        assertEquals(0, coloured(image(oxygen, "png:colorScheme=mono"), 0xFF0000), "mono draws no colour");
        // Both pictures use the same fixed size, so their counts of blue pixels can be compared
        // directly.
        int plain = coloured(image(MolImporter.importMol("N"), "png:w100,h100"), 0x0000FF);
        int charged = coloured(image(MolImporter.importMol("[NH4+]"), "png:w100,h100"), 0x0000FF);
        assertTrue(charged > plain + 5, "the charge is drawn beside the label");
        assertTrue(darkCount(image(ethane(), "png:scale=30,viewCarbonVisibility=on"))
                > darkCount(image(ethane(), "png:scale=30")) + 50, "carbon labels shown on request");
        // The mass number widens the label and therefore the picture by more than 4 pixels.
        assertTrue(image(MolImporter.importMol("[13CH4]"), "png").getWidth()
                > image(MolImporter.importMol("C"), "png").getWidth() + 4,
                "an isotope label shows its mass number");
        assertTrue(darkCount(image(MolImporter.importMol("[CH3:1][CH3:2]"), "png:scale=30"))
                > darkCount(image(MolImporter.importMol("CC"), "png:scale=30")) + 20, "atom maps shown");
        Molecule alanine = MolImporter.importMol("C[C@H](N)C(=O)O");
        assertTrue(darkCount(image(alanine, "png:scale=30,chiralitySupport=all"))
                > darkCount(image(alanine, "png:scale=30")) + 20, "R/S labels shown on request");
    }

    @Test
    void aromaticRingsGetTheirCircle() throws IOException {
        Molecule benzene = MolImporter.importMol("C1CCCCC1");
        for (int i = 0; i < benzene.getBondCount(); i++) {
            // Every ring bond gets flags 4; the test expects these flags to add the ring circle,
            // more than 50 dark pixels above the same ring without them.
            benzene.getBond(i).setFlags(4);
        }
        assertTrue(darkCount(image(benzene, "png:scale=30"))
                > darkCount(image(MolImporter.importMol("C1CCCCC1"), "png:scale=30")) + 50, "the ring circle is drawn");
    }

    @Test
    void smartsStructuresAreLaidOut() throws IOException {
        for (String s : new String[] {"[#6]-[#6]=[#8]", "[C:1](=[O:2])[OH:3].[N:4]>>[C:1](=[O:2])[N:4]"}) {
            // Query mode reads the text as SMARTS, including a mapped reaction, and each result
            // must still draw visibly.
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
            mi.setQueryMode(true);
            assertTrue(darkCount(image(mi.read(), "png")) > 50, s);
        }
    }

    @Test
    void radicalElectronsAreDrawn() throws IOException {
        assertTrue(darkCount(image(MolImporter.importMol("CC[CH2] |^1:2|"), "png:scale=30"))
                > darkCount(image(MolImporter.importMol("CCC"), "png:scale=30")) + 5, "the radical dot is drawn");
    }

    @Test
    void formatsWithoutAlphaDrawTransbgOnWhite() throws IOException {
        for (String f : new String[] {"jpeg", "msbmp", "tiff"}) {
            assertFalse(dark(image(ethane(), f + ":transbg"), 1, 1), f);
        }
    }

    @Test
    void ballAndStickBallsFollowBallRadius() throws IOException {
        int small = darkCount(image(ethane(), "png:w200,h150,scale=50,viewRendering2d=ballstick,ballRadius=0.2"));
        int big = darkCount(image(ethane(), "png:w200,h150,scale=50,viewRendering2d=ballstick,ballRadius=1.5"));
        int spacefill = darkCount(image(ethane(), "png:w200,h150,scale=50,viewRendering2d=spacefill"));
        // A larger ballRadius must darken over 1000 more pixels at the same fixed size and scale.
        assertTrue(big > small + 1000, small + " dark pixels with ballRadius=0.2, " + big + " with 1.5");
        assertTrue(spacefill > darkCount(image(ethane(), "png:w200,h150,scale=50,viewRendering2d=ballstick")) + 500,
                "the default balls are half the space-filling ones");
    }

    private static Molecule smarts(String s) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        return mi.read();
    }

    @Test
    void queryLabelsAreShownAsWritten() throws IOException {
        assertTrue(darkCount(image(smarts("[#6]-[#6]"), "png:scale=30"))
                > darkCount(image(MolImporter.importMol("CC"), "png:scale=30")) + 100,
                "carbon query atoms show their labels");
        Molecule alias = MolImporter.importMol("[O]");
        alias.getAtom(0).setAliasstr("[OX2H1]");
        // At the same scale the query label is expected wider than the same text set as an alias,
        // because the alias lowers its digits.
        assertTrue(image(smarts("[OX2H1]"), "png:scale=60").getWidth() > image(alias, "png:scale=60").getWidth() + 10,
                "the digits of a query stay on the line, unlike those of an alias");
    }

    @Test
    void abbreviationGroupsAreDrawnContracted() throws IOException {
        String mol = """
                ethylbenzene, the ethyl as the abbreviation Et


                  8  8  0  0  0  0  0  0  0  0999 V2000
                    0.0000    1.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    1.2990   -0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    0.0000   -1.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                   -1.2990   -0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                   -1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    0.0000    3.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                   -1.2990    3.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                  1  2  2  0
                  2  3  1  0
                  3  4  2  0
                  4  5  1  0
                  5  6  2  0
                  6  1  1  0
                  1  7  1  0
                  7  8  1  0
                M  STY  1   1 SUP
                M  SAL   1  2   7   8
                M  SBL   1  1   7
                M  SMT   1 Et
                M  END
                """;
        // Builds by hand what the contracted group should draw as: the group is expanded, its
        // outer carbon (index 7) removed, and the attachment carbon (index 6) given atomic number
        // 136 and the alias Et.
        Molecule label = MolImporter.importMol(mol);
        label.expandSgroups();
        label.removeAtom(label.getAtom(7));
        label.getAtom(6).setAtno(136);
        label.getAtom(6).setAliasstr("Et");
        // Pixel arrays must be equal, so the imported superatom must draw exactly like the
        // hand-built atom.
        assertArrayEquals(pixels(image(label, "png")), pixels(image(MolImporter.importMol(mol), "png")),
                "the group is one atom labelled Et where it is attached");
        Molecule expanded = MolImporter.importMol(mol);
        expanded.expandSgroups();
        // Adding an SDS EXP line before M END marks group 1 expanded, which must draw exactly like
        // expanding it by hand.
        assertArrayEquals(pixels(image(expanded, "png")),
                pixels(image(MolImporter.importMol(mol.replace("M  END", "M  SDS EXP  1   1\nM  END")), "png")),
                "a group marked expanded is drawn atom by atom");
    }

    @Test
    void eitherBondIsWavy() throws IOException {
        Molecule m = ethane();
        // Sets order 1 together with STEREO1_MASK, which the test expects to draw as a wavy bond.
        m.getBond(0).setFlags(1 | MolBond.STEREO1_MASK);
        BufferedImage wavy = image(m, "png:w200,h150");
        BufferedImage plain = image(ethane(), "png:w200,h150");
        // A wave breaks the horizontal line into short runs, so its longest run is under half that
        // of the plain bond.
        assertTrue(longestDarkRun(wavy) < longestDarkRun(plain) / 2, "the bond is no straight line");
        assertTrue(darkCount(wavy) > darkCount(plain), "the wave is longer than the line");
    }

    @Test
    void pngKeepsATranslucentBackground() throws IOException {
        // The background colour keeps its 0x80 alpha exactly, not rounded to opaque or clear.
        assertEquals(0x80FF0000, image(ethane(), "png:w100,h60,#80ff0000").getRGB(1, 1));
    }

    @Test
    void hydridesWriteTheHydrogensFirst() throws IOException {
        // Each row gives a SMILES hydride, the same atom in brackets and the alias it should be
        // drawn as; the bracketed atom with that alias must match the hydride pixel for pixel.
        for (String[] c : new String[][] {{"O", "[O]", "H_2O"}, {"Cl", "[Cl]", "HCl"}, {"S", "[S]", "H_2S"}}) {
            Molecule written = MolImporter.importMol(c[1]);
            written.getAtom(0).setAliasstr(c[2]);
            assertArrayEquals(pixels(image(written, "png")), pixels(image(MolImporter.importMol(c[0]), "png")), c[2]);
        }
    }

    @Test
    void reactionArrowShaftEndsInsideTheHead() throws IOException {
        // Scale 100 makes the arrow large enough for a column of pixels to sample across it.
        BufferedImage img = image(MolImporter.importMol("CC>>CO"), "png:scale=100");
        int[] arrow = arrow(img);
        int across = 0;
        // Counts dark pixels in the column two to the left of the arrow's last dark column, 20
        // rows either side of the arrow row; fewer than 4 are allowed.
        for (int y = arrow[0] - 20; y <= arrow[0] + 20; y++) {
            across += dark(img, arrow[2] - 2, y) ? 1 : 0;
        }
        assertTrue(across < 4, across + " dark pixels across the arrow 2 pixels before its point");
    }

    @Test
    void reactionArrowKeepsClearOfTheLabels() throws IOException {
        BufferedImage img = image(MolImporter.importMol("CC(=O)O.N>>CC(=O)N.O"), "png:scale=40");
        int[] arrow = arrow(img);
        // Scans 11 columns ending two before the arrow's first dark column, 10 rows either side;
        // any dark pixel there means a label touches the arrow.
        for (int x = arrow[1] - 12; x < arrow[1] - 1; x++) {
            for (int y = arrow[0] - 10; y <= arrow[0] + 10; y++) {
                assertFalse(dark(img, x, y), "the NH3 label at " + x + "," + y + " before the arrow at " + arrow[1]);
            }
        }
    }

    @Test
    void dataAndRepeatingUnitGroupsAreDrawn() throws IOException {
        String ctab = """
                propanol


                  4  3  0  0  0  0  0  0  0  0999 V2000
                    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    2.5981    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    3.8971    0.7500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
                  1  2  1  0
                  2  3  1  0
                  3  4  1  0
                """;
        // The block has no M END of its own; each variant below appends its block and M END to the
        // table.
        String sru = """
                M  STY  1   1 SRU
                M  SAL   1  2   2   3
                M  SBL   1  2   1   3
                M  SMT   1 n
                M  SDI   1  4    0.6495   -0.5000    0.6495    1.2500
                M  SDI   1  4    3.2476    1.2500    3.2476   -0.5000
                """;
        String dat = """
                M  STY  1   1 DAT
                M  SAL   1  1   4
                M  SDT   1 pKa
                M  SED   1 15.9
                """;
        // Baseline count without any group, against which the bracket and data-text drawings are
        // measured.
        int plain = darkCount(image(MolImporter.importMol(ctab + "M  END\n"), "png:scale=40"));
        // each bracket is a line 1.75 A (70 pixels) long
        assertTrue(darkCount(image(MolImporter.importMol(ctab + sru + "M  END\n"), "png:scale=40")) > plain + 140,
                "the brackets and n are drawn");
        // The data value must add more than 60 dark pixels over the plain drawing at the same
        // scale.
        assertTrue(darkCount(image(MolImporter.importMol(ctab + dat + "M  END\n"), "png:scale=40")) > plain + 60,
                "the data text 15.9 is drawn");
    }
}
