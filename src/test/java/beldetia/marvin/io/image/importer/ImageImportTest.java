/*
 * Checks that pictures become molecules in three ways: through a local recognition tool, through a
 * recognition server when no local tool is on the PATH, and from molecule source embedded in PNG,
 * JPEG and SVG without any recognition. One child JVM is started once before all tests. Its three
 * output lines go into the shared withoutOsra list, which several tests read. The running server
 * is also shared and is closed after all tests. Molecules are compared by the short atom, carbon
 * and bond summary that describe builds.
 */
package beldetia.marvin.io.image.importer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.image.encoder.ImageEncoder;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.marvin.io.image.importer.server.OsraRecognitionServer;
import beldetia.marvin.io.image.recordreader.ImageRecordReader;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Image import: optical structure recognition by the local osra and by the recognition service
 * stand-in, and the molecule source embedded in pictures. toluene.png is a toluene skeleton drawn
 * with Java2D, which osra 2.1.3 recognises.
 */
class ImageImportTest {

    /**
     * Toluene as describe prints it: seven atoms, all carbon, and seven bonds (six in the ring
     * plus the methyl bond), hydrogens not counted as atoms.
     */
    private static final String TOLUENE = "7 atoms, 7 C, 7 bonds";

    @TempDir
    static Path dir;

    private static String toluene;
    private static OsraRecognitionServer server;
    private static List<String> withoutOsra;

    /**
     * Counts atoms with atomic number 6 among all atoms. ImageImportRun also calls this, so the
     * child's lines compare directly with TOLUENE.
     */
    static String describe(Molecule m) {
        long carbons = m.atoms().stream().filter(a -> a.getAtno() == 6).count();
        return m.getAtomCount() + " atoms, " + carbons + " C, " + m.getBondCount() + " bonds";
    }

    /** Reads the picture in a child JVM without osra on its PATH, with a running and a stopped service. */
    @BeforeAll
    static void readWithoutLocalOsra() throws Exception {
        toluene = Path.of(ImageImportTest.class.getResource("toluene.png").toURI()).toString();
        server = new OsraRecognitionServer();
        // A server closed at once gives a URL that a connection attempt fails on, which produces
        // the ConnectException expected on the third line.
        OsraRecognitionServer stopped = new OsraRecognitionServer();
        stopped.close();
        // The child runs the same java binary and class path as this JVM. Its stderr goes to a
        // file that is shown only in the line-count failure message.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), ImageImportRun.class.getName(), toluene,
                server.getUrl(), stopped.getUrl()).redirectError(dir.resolve("child.err").toFile());
        // The child's PATH is a new empty directory and OSRA is removed, so the child finds no
        // local tool, while this JVM keeps both for the other tests.
        pb.environment().put("PATH", Files.createDirectory(dir.resolve("bin")).toString());
        pb.environment().remove("OSRA");
        Process p = pb.start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        // The lines come in argument order: importer without a service, running service, stopped
        // service.
        withoutOsra = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(3, withoutOsra.size(), withoutOsra + Files.readString(dir.resolve("child.err")));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void pictureReadThroughMolImporterIsRecognisedByLocalOsra() throws IOException {
        try (MolImporter mi = new MolImporter(toluene)) {
            assertEquals(TOLUENE, describe(mi.read()));
            // The picture yields one molecule, so a second read gives null.
            assertNull(mi.read());
        }
    }

    @Test
    void pictureIsRecognisedByTheServiceWithoutLocalOsra() {
        assertEquals(TOLUENE, withoutOsra.get(1));
    }

    @Test
    void recognitionErrors() throws IOException {
        // no osra and no service; no osra and the service down
        assertTrue(withoutOsra.get(0).startsWith("java.io.IOException: There are not any Optical Structure Recognizer tool"),
                withoutOsra.get(0));
        assertTrue(withoutOsra.get(2).startsWith("java.net.ConnectException"), withoutOsra.get(2));

        // osra finds nothing in a blank picture: an error, and the input ends
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        ImageIO.write(white(100), "png", blank);
        try (MolImporter mi = new MolImporter(new ByteArrayInputStream(blank.toByteArray()))) {
            MolFormatException e = assertThrows(MolFormatException.class, mi::read);
            assertTrue(e.getMessage().endsWith("the image recognition returned empty structure."), e.getMessage());
            // After the failed read the input is used up, so the next read returns null instead of
            // repeating the error.
            assertNull(mi.read());
        }
    }

    @Test
    void localOsraTakesOverWhenTheServiceIsDown() throws IOException {
        // Unlike the child, this JVM has the local tool on its PATH, so when the call to the
        // closed server fails the module still produces toluene.
        OsraRecognitionServer stopped = new OsraRecognitionServer();
        stopped.close();
        PngImport module = new PngImport();
        module.setOptions("imageImportServiceURL=" + stopped.getUrl());
        try (InputStream in = Files.newInputStream(Path.of(toluene))) {
            module.initMolImport(new ImageRecordReader(in, null).nextRecord(), toluene);
        }
        Molecule m = module.createMol();
        assertTrue(module.readMol(m));
        assertEquals(TOLUENE, describe(m));
    }

    @Test
    void embeddedSourceIsReadFromPngJpegAndSvgWithoutRecognition() throws IOException {
        // Ethanol is exported as mrv and embedded three ways; the SVG carries it inside an XML
        // comment after a MolSource: line.
        String mrv = MolExporter.exportToFormat(MolImporter.importMol("CCO"), "mrv");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\">\n<!--\nMolSource:\n" + mrv
                + "\n-->\n</svg>\n";
        for (byte[] picture : List.of(encode(new PngEncoder(), mrv), encode(new JpegEncoder(), mrv),
                svg.getBytes(StandardCharsets.UTF_8))) {
            try (MolImporter mi = new MolImporter(new ByteArrayInputStream(picture))) {
                assertEquals("CCO", MolExporter.exportToFormat(mi.read(), "smiles"));
                assertNull(mi.read());
            }
        }
    }

    /**
     * The encoder needs the image and the source set before encode is called.
     */
    private static byte[] encode(ImageEncoder encoder, String source) throws IOException {
        encoder.setImage(white(20));
        encoder.setMolSource(source);
        return encoder.encode();
    }

    /**
     * A square picture of the given side, fully painted. It serves as the blank picture for the
     * empty-recognition case and as the carrier for embedded source.
     */
    private static BufferedImage white(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().fillRect(0, 0, size, size); // the default colour is white
        return img;
    }
}
