/*
 * Parses an action list once and replays it on molecules. Each action changes the molecule in
 * place, so later actions see the results of earlier ones. The hydrogen actions go straight
 * through CdkConverter.convertHydrogens. The other actions convert the molecule to a CDK
 * container, change it there and copy the result back over the molecule, which keeps its own
 * dimension. The licence and group setters do not affect what runs.
 */
package beldetia.standardizer;

import beldetia.formats.CdkConverter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * Plain stand-in for the standardizer: a configuration is an action list
 * ({@code action..action}, or one action per line in a file), applied in order through CDK.
 * The known actions (case-insensitive) are {@code aromatize}, {@code dearomatize},
 * {@code addexplicith}, {@code removeexplicith} and {@code clearstereo}; any other is an error.
 * The plain format has no groups, so every action runs whatever groups are active.
 */
public class Standardizer {

    private static final List<String> ACTIONS =
            List.of("aromatize", "dearomatize", "addexplicith", "removeexplicith", "clearstereo");

    private final List<String> actions;

    /**
     * Creates a standardizer that applies the actions of the list in order.
     *
     * @param config the action list, actions separated by ".." or line breaks
     * @throws IllegalArgumentException for an unknown action
     */
    public Standardizer(String config) {
        actions = new ArrayList<>();
        // The pattern splits on ".." or on any line break, CRLF counting as one. For example,
        // "Aromatize..ClearStereo\n" gives "Aromatize", "ClearStereo" and an empty item.
        for (String item : config.split("\\.\\.|\\R")) {
            String action = item.trim().toLowerCase(Locale.ROOT);
            // Empty items from doubled separators, blank lines or a trailing newline are skipped.
            if (action.isEmpty()) {
                continue;
            }
            if (!ACTIONS.contains(action)) {
                // The message keeps the caller's spelling and case. Repeated actions are all kept
                // and run as often as listed.
                throw new IllegalArgumentException("Unknown standardizer action: " + item.trim());
            }
            actions.add(action);
        }
    }

    /**
     * Creates a standardizer from the action list read from a file.
     *
     * @param file a configuration file holding the action list
     */
    public Standardizer(File file) throws IOException {
        // Files.readString decodes as UTF-8, so the file content is parsed exactly like the string
        // form.
        this(Files.readString(file.toPath()));
    }

    /**
     * Creates an independent copy.
     */
    public Standardizer(Standardizer other) {
        // A new list, so the two standardizers do not share their actions.
        actions = new ArrayList<>(other.actions);
    }

    /**
     * Accepts a licence environment, which is not used.
     */
    public void setLicenseEnvironment(String env) {
    }

    /**
     * Accepts active groups, which are not used: the plain configuration has no groups.
     */
    public void setActiveGroups(String[] groups) {
    }

    /**
     * Applies the actions to the molecule in place.
     */
    public void standardize(Molecule mol) {
        // Each action round-trips through the converter on its own, so every step starts from the
        // molecule left by the previous one.
        for (String action : actions) {
            switch (action) {
                case "addexplicith":
                    replace(mol, CdkConverter.convertHydrogens(mol, true));
                    break;
                case "removeexplicith":
                    replace(mol, CdkConverter.convertHydrogens(mol, false));
                    break;
                default:
                    IAtomContainer c = CdkConverter.toCdk(mol);
                    // The default branch covers aromatize, dearomatize and clearstereo, which are
                    // the only other actions the constructor lets through.
                    apply(action, c);
                    replace(mol, CdkConverter.fromCdk(c));
            }
        }
    }

    private static void apply(String action, IAtomContainer c) {
        try {
            switch (action) {
                case "aromatize":
                    CdkConverter.aromatize(c);
                    for (IBond b : c.bonds()) {
                        // Aromatic bonds lose their explicit order, so only the aromatic flag
                        // describes them when they are copied back.
                        if (b.isAromatic()) {
                            b.setOrder(IBond.Order.UNSET);
                        }
                    }
                    break;
                case "dearomatize":
                    // Kekulization.kekulize gives the ring bonds single or double orders and
                    // throws CDKException when no such assignment exists. The aromatic flags on
                    // bonds and atoms are then cleared so nothing still marks them aromatic.
                    Kekulization.kekulize(c);
                    for (IBond b : c.bonds()) {
                        b.setIsAromatic(false);
                    }
                    for (IAtom a : c.atoms()) {
                        a.setIsAromatic(false);
                    }
                    break;
                default: // clearstereo
                    // Dropping all stereo elements and resetting every bond display to solid also
                    // removes wedges and hashes.
                    c.setStereoElements(new ArrayList<>());
                    for (IBond b : c.bonds()) {
                        b.setDisplay(IBond.Display.Solid);
                    }
            }
        } catch (CDKException e) {
            // CDK failures are rethrown unchecked, so standardize declares no exceptions and stops
            // at the failing action.
            throw new IllegalStateException("Standardizer action " + action + " failed: " + e.getMessage(), e);
        }
    }

    private static void replace(Molecule mol, Molecule result) {
        // clonecopy overwrites the dimension with that of the converted result, so it is saved
        // first and restored afterwards.
        int dim = mol.getDim();
        mol.clonecopy(result);
        mol.setDim(dim);
    }
}
