/*
 * Runs the react program end to end and checks what it returns. `react` starts `ReactorCLI` in a
 * fresh JVM and returns the exit code with everything written to stdout and stderr. `write` and
 * `named` build the input files that the runs read. Every test shares one class-wide temp folder,
 * which is also the child's working directory, so relative file names in the arguments resolve
 * there and files stay between tests. Only inputs that never need a licence give normal output;
 * the rest are checked for the way the licence refusal is reported.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The react program as a user starts it: one child JVM per run, with a home folder without a
 * licence, so every run that reaches the licence check ends there.
 */
class ReactorCLITest {

    /**
     * The generic failure line that the program puts at the end of stderr when processing stops.
     */
    private static final String CRITICAL = "ERROR: An error occurred, check the log for details.";
    /**
     * The refusal text appears both as a SEVERE log line and as the message of `LicenseException`,
     * depending on the path the run takes.
     */
    private static final String REFUSAL = "No license file was found.";
    /**
     * A mapped amide formation. Acid carbon 1 keeps carbonyl oxygen 4, loses hydroxyl oxygen 3 and
     * bonds to amine nitrogen 2.
     */
    private static final String AMIDE = "[C:1](=[O:4])[OH:3].[N:2]>>[C:1](=[O:4])[N:2]";

    /**
     * JUnit creates this folder once for the class, so it holds the inputs and outputs of every
     * test.
     */
    @TempDir
    static Path dir;

    /**
     * The record's equals compares all three parts, so one `assertEquals` on a `Run` checks the
     * exit code, stdout and stderr together.
     */
    record Run(int exit, String out, String err) {
    }

    static Run react(String... args) throws Exception {
        // The child uses the same java executable and class path as the test JVM, so it loads the
        // same classes. Its `user.home` points into the temp folder.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"),
                ReactorCLI.class.getName()));
        // Arguments follow the main class name. With none, the program runs bare, which the help
        // test relies on.
        command.addAll(List.of(args));
        // Each call gets its own output files, so runs never mix. Because output goes to files,
        // nothing has to drain pipes while `waitFor` blocks.
        Path out = Files.createTempFile(dir, "out", ".txt");
        Path err = Files.createTempFile(dir, "err", ".txt");
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile());
        // Drops every inherited variable whose name starts with BELDETIA_LICENSE, so a licence set
        // on the test machine cannot reach the child.
        pb.environment().keySet().removeIf(key -> key.startsWith("BELDETIA_LICENSE"));
        Process p = pb.start();
        // A hanging child fails the test after 60 seconds instead of blocking the suite.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // `exitValue` is valid only after the process has ended, which the assertion above
        // guarantees.
        return new Run(p.exitValue(), Files.readString(out), Files.readString(err));
    }

    /**
     * Closing the exporter through try-with-resources completes the file before any child process
     * reads it.
     */
    static void write(String file, String format, Molecule... mols) throws Exception {
        try (MolExporter exporter = new MolExporter(new FileOutputStream(dir.resolve(file).toFile()), format)) {
            for (Molecule mol : mols) {
                exporter.write(mol);
            }
        }
    }

    /**
     * Accepts reaction SMILES too. `NAME` is the property that the listing and example-testing
     * runs print.
     */
    static Molecule named(String smiles, String name) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        mol.setProperty("NAME", name);
        return mol;
    }

    @Test
    void helpShowsVersionAndBuildYear() throws Exception {
        // The expected first line is built from `VersionInfo`, so it follows the build rather than
        // fixed text.
        String title = "Reactor " + VersionInfo.getVersion() + ", (C) 1999-" + VersionInfo.getBuildYear() + " Beldetia Ltd.";
        for (Run run : List.of(react(), react("-h"))) {
            assertEquals(0, run.exit());
            assertTrue(run.out().startsWith(title + System.lineSeparator() + "Reaction product generator."), run.out());
            // The help text must contain this example command verbatim.
            assertTrue(run.out().contains("react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\""));
        }
    }

    @Test
    void listReactionNames() throws Exception {
        // The middle record has no `NAME`. The expected output skips it and numbers the records
        // from 1, giving 1 chlorination and 3 amidation.
        write("names.rdf", "rdf", named("[CH3:1][OH:2]>>[CH3:1][Cl:3]", "chlorination"),
                MolImporter.importMol("[C:1]=[O:2]>>[C:1][O:2]"), named(AMIDE, "amidation"));
        Run run = react("--list-reaction-names", "names.rdf");
        assertEquals(new Run(0, "1\tchlorination" + System.lineSeparator() + "3\tamidation" + System.lineSeparator(), ""), run);
    }

    @Test
    void testExamplesReportsAndEndsAtLicenceCheck() throws Exception {
        // A reaction without an `EXAMPLE` property, plus a plain molecule. Neither needs a
        // reaction run, so this run finishes normally.
        write("plain.rdf", "rdf", named("[CH3:1][OH:2]>>[CH3:1][Cl:3]", "chlorination"), named("CCO", "ethanol"));
        Run run = react("--test-examples", "plain.rdf");
        // The block between the two messages uses literal \n, while the last line ends with the
        // platform separator.
        assertEquals(new Run(0, "chlorination: reaction has no examples.\n\n==========\n\n"
                + "ethanol: not a reaction." + System.lineSeparator(), ""), run);

        Molecule amidation = named(AMIDE, "amidation");
        // The example holds reactants and an expected product. Checking it needs a real reaction
        // run, which reaches the licence check.
        amidation.setProperty("EXAMPLE", "CC(=O)O.NCC>>CCNC(C)=O");
        write("examples.rdf", "rdf", named("CCO", "ethanol"), amidation);
        run = react("--test-examples", "examples.rdf");
        assertEquals(1, run.exit());
        // Stdout stays empty even though the ethanol record comes first in this file.
        assertEquals("", run.out());
        assertTrue(run.err().contains("beldetia.license.LicenseException: " + REFUSAL), run.err());

        // A SMILES string instead of a file is refused on stderr, yet the exit code is 0.
        run = react("--test-examples", "CCO");
        assertEquals(new Run(0, "", "Error: Only reaction files can be tested." + System.lineSeparator()), run);
    }

    @Test
    void reactionRunEndsAtLicenceCheck() throws Exception {
        // Two acids and two amines, one per line, as the two reactant lists.
        Files.writeString(dir.resolve("a.smiles"), "CC(=O)O\nOC(=O)c1ccccc1\n");
        Files.writeString(dir.resolve("b.smiles"), "NCC\nCNC\n");
        // The same reaction saved as RXN, so the loop passes `-r` both inline SMILES and a file
        // name.
        write("r.rxn", "rxn", MolImporter.importMol(AMIDE));
        for (String reaction : List.of(AMIDE, "r.rxn")) {
            // Deleting first means the emptiness check below proves that this run created the
            // file.
            Files.deleteIfExists(dir.resolve("out.sdf"));
            Run run = react("a.smiles", "b.smiles", "-r", reaction, "-f", "sdf", "-o", "out.sdf");
            // The licence refusal still gives exit code 0. It is reported only on stderr, as a
            // SEVERE line first and the failure line with the --ignore-error hint last.
            assertEquals(0, run.exit());
            assertEquals("", run.out());
            assertTrue(run.err().startsWith("SEVERE: " + REFUSAL), run.err());
            assertTrue(run.err().endsWith(CRITICAL + " Use --ignore-error option to ignore errors during reaction processing."
                    + System.lineSeparator()), run.err());
            // The output file is created but receives no products.
            assertEquals("", Files.readString(dir.resolve("out.sdf")));
        }
    }

    @Test
    void reactionAndOptionErrors() throws Exception {
        Files.writeString(dir.resolve("c.smiles"), "CC(=O)O\n");
        // No `-r` option. The exit code is not checked here, only the logged reason and the
        // failure line.
        Run run = react("c.smiles", "c.smiles");
        assertTrue(run.err().startsWith("SEVERE: no reaction is given") && run.err().contains(CRITICAL), run.err());
        // The reaction has no atom maps, so it is rejected before any reactant is read.
        run = react("c.smiles", "-r", "CC>>CO");
        assertTrue(run.err().startsWith("SEVERE: The reaction has no atom maps.") && run.err().contains(CRITICAL), run.err());

        // A ratio that is not numeric is the one option error here that ends with exit code 1 and
        // an exception on stderr.
        run = react("c.smiles", "-r", AMIDE, "-X", "1:x");
        assertEquals(1, run.exit());
        assertTrue(run.err().contains("ReactionException: Ratios are not set correctly: 1:x"), run.err());

        // Bad values for `-t`, `-m` and `-M` are reported on stdout with exit code 0 and empty
        // stderr. Each message lists the accepted values.
        assertEquals(new Run(0, "Invalid output type: molecule - should be 'reaction', 'product', or 'fused'."
                + System.lineSeparator(), ""), react("c.smiles", "-r", AMIDE, "-t", "molecule"));
        assertEquals(new Run(0, "Invalid processing mode: all - should be 'seq' or 'comb'."
                + System.lineSeparator(), ""), react("c.smiles", "-r", AMIDE, "-m", "all"));
        assertEquals(new Run(0, "Invalid mapping style: full - should be 'changing', 'complete' or 'matching'."
                + System.lineSeparator(), ""), react("c.smiles", "-r", AMIDE, "-M", "full"));
    }
}
