/*
 * Connects the command-line tools to MolImporter and MolExporter. getTargetMolImporters turns the
 * arguments left after option parsing into importers, one per argument, and falls back to standard
 * input. getQueryMolecule reads one query molecule from text, and writeMol writes one molecule,
 * optionally logging failures instead of throwing. Text is always fed to an importer as UTF-8
 * bytes through open.
 */
package beldetia.util.config;

import beldetia.common.util.CLQ;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Input and output helpers of the command-line programs.
 */
public class ConfigUtils {

    private static final Logger logger = Logger.getLogger(ConfigUtils.class.getName());

    /**
     * Opens one importer for each argument that no option consumed: a file or URL is read from
     * there, anything else is read as a molecule string. With no such argument, standard input is
     * read.
     *
     * @param clq the command line, after all options have been looked up
     * @param names receives the file names and molecule strings, one for each importer
     * @throws IllegalArgumentException for a left-over argument that looks like an option
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq, List<String> names) throws IOException {
        List<MolImporter> importers = new ArrayList<>();
        // All left-over arguments are checked before any importer is opened, so a bad option fails
        // without leaving importers open; a lone "-" passes this check.
        for (String arg : clq.getRemainingArgs()) {
            if (arg.startsWith("-") && arg.length() > 1) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
        }
        for (String arg : clq.getRemainingArgs()) {
            // names gets one entry per importer in the same order; the standard-input importer
            // added below has no name.
            importers.add(MFileFormatUtil.isURLOrFileName(arg) ? new MolImporter(arg) : open(arg));
            names.add(arg);
        }
        if (importers.isEmpty()) {
            importers.add(new MolImporter(System.in));
        }
        return importers.toArray(new MolImporter[0]);
    }

    /**
     * Reads a query molecule (a reaction for a reaction SMARTS).
     *
     * @param text the molecule as text
     * @param type where the molecule is: "string" for text given directly
     * @param reserved not used; callers pass null
     * @throws MolFormatException if the text cannot be read
     */
    public static Molecule getQueryMolecule(String text, String type, String[] reserved) throws IOException {
        // try-with-resources closes the importer after the first molecule is read, with query mode
        // set before reading; a null result, meaning no molecule, becomes a MolFormatException.
        try (MolImporter importer = open(text)) {
            importer.setQueryMode(true);
            Molecule mol = importer.read();
            if (mol == null) {
                throw new MolFormatException("No molecule in: " + text);
            }
            return mol;
        }
    }

    /**
     * Writes a molecule and flushes the output.
     *
     * @param ignoreError true to log a write error instead of throwing it
     */
    public static void writeMol(Molecule mol, MolExporter exporter, boolean ignoreError) throws IOException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            // With ignoreError the exception is logged at SEVERE with its stack trace and the
            // method returns normally.
            if (!ignoreError) {
                throw e;
            }
            logger.log(Level.SEVERE, "Cannot write molecule: " + e.getMessage(), e);
        }
    }

    private static MolImporter open(String text) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
