/*
 * Converts molecules and reactions to text through CDK, one record for each convert call. open
 * checks the options and, for rdf only, returns the file header. convert applies the hydrogen
 * options and then picks a writer by format. The MDL formats go through mdl(), which gives
 * aromatic bonds Kekulé orders and puts the query atoms back in. Rxn text is then patched with the
 * reacting-centre codes of the bonds. SD and RDF records append the properties through data(), and
 * an rdf record carries a matching "$REGNO" in its head line instead of as a field.
 */
package beldetia.formats;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import io.github.dan2097.jnainchi.InchiStatus;
import org.openscience.cdk.AtomRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes smiles, cxsmiles (option "u": unique), smarts, cxsmarts (written as SMARTS), inchi,
 * mol, sdf (properties as data items), rxn and rdf (properties as data fields) through CDK.
 * Options "H" and "-H" make hydrogens explicit or implicit.
 */
class CdkExport extends MolExportModule {

    /**
     * Splits a stored registry number into its kind, its scope and the rest. For example, "MI42"
     * gives "M", "I" and "42", which rdf() writes as " $MIREG 42".
     */
    private static final Pattern REGNO = Pattern.compile("([MR])([IE])(.+)");
    /**
     * Indexed by the side number of the loops in smarts(): 0 reactants, 1 products, 2 agents.
     */
    private static final ReactionRole[] ROLES = {ReactionRole.Reactant, ReactionRole.Product, ReactionRole.Agent};

    private final String format;

    CdkExport(String format) {
        this.format = format;
    }

    @Override
    public Object open(String opts, MPropertyContainer props) throws MolExportException {
        super.open(opts, props);
        // Only the smiles formats pass "u" as an extra allowed option.
        checkOptions(format, format.endsWith("smiles") ? List.of("u") : List.of());
        // The header is made once for each open, stamped with the current time; other formats get
        // null.
        return format.equals("rdf") ? "$RDFILE 1\n$DATM " + new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date()) + "\n"
                : null;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The hydrogen options are applied once here, so every format below writes the same
        // hydrogens.
        Molecule m = convertHydrogens(mol);
        try {
            switch (format) {
                case "smiles":
                case "cxsmiles":
                    return smiles(m) + "\n";
                case "smarts":
                case "cxsmarts":
                    return smarts(m) + "\n";
                case "inchi":
                    return inchi(m) + "\n";
                case "sdf":
                    return molfile(m) + data(m, false) + "$$$$\n";
                case "rdf":
                    return rdf(m);
                default:
                    // Covers mol and rxn: a reaction asked for as mol is written as an rxn file,
                    // and a plain molecule asked for as rxn reaches rxnfile, which throws.
                    return m.isReaction() || format.equals("rxn") ? rxnfile(m) : molfile(m);
            }
        } catch (CDKException | IOException e) {
            // CDK and I/O failures are turned into the module's own exception, with the format
            // named.
            throw new MolExportException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    private String smiles(Molecule m) throws CDKException {
        // Stereo, atom maps and lowercase aromatic atoms are always written; the CX extension is
        // added only for cxsmiles, and the canonical order only with "u".
        SmilesGenerator gen = new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.AtomAtomMap | SmiFlavor.UseAromaticSymbols
                | (format.equals("cxsmiles") ? SmiFlavor.CxSmiles : 0) | (hasOption("u") ? SmiFlavor.Canonical : 0));
        // unique: one aromatic form, whether the molecule came aromatic or in a Kekule form
        if (m instanceof RxnMolecule r) {
            IReaction reaction = CdkConverter.reactionToCdk(r, false);
            // Each component is aromatized on its own before the whole reaction is written.
            if (hasOption("u")) {
                for (IAtomContainer c : ReactionManipulator.getAllAtomContainers(reaction)) {
                    CdkConverter.aromatize(c);
                }
            }
            return gen.create(reaction);
        }
        IAtomContainer c = CdkConverter.toCdk(m, false);
        return gen.create(hasOption("u") ? CdkConverter.aromatize(c) : c);
    }

    private static String smarts(Molecule m) {
        if (!(m instanceof RxnMolecule r)) {
            // toCdk with true gives a query container, so query features stay in the SMARTS.
            return Smarts.generate(CdkConverter.toCdk(m, true));
        }
        // All components share one query container; the REACTION_ROLE property on each atom is
        // what carries the reaction arrows, and CdkImport checks the same property when reading.
        IAtomContainer all = new QueryAtomContainer(CdkConverter.BUILDER);
        for (int side = 0; side < 3; side++) {
            for (int i = 0; i < r.getComponentCount(side); i++) {
                IAtomContainer c = CdkConverter.toCdk(r.getComponent(side, i), true);
                for (IAtom a : c.atoms()) {
                    a.setProperty(CDKConstants.REACTION_ROLE, ROLES[side]);
                }
                all.add(c);
            }
        }
        return Smarts.generate(all);
    }

    private static String inchi(Molecule m) throws CDKException, MolExportException {
        if (m.isReaction()) {
            throw new MolExportException("InChI cannot hold a reaction");
        }
        InChIGenerator gen = InChIGeneratorFactory.getInChIGenerator(kekulize(CdkConverter.toCdk(m, false)));
        // Only the ERROR status rejects the molecule; warnings still return an InChI.
        if (gen.getStatus() == InchiStatus.ERROR) {
            throw new MolExportException("InChI generation failed: " + gen.getMessage());
        }
        return gen.getInchi();
    }

    /**
     * Gives aromatic bonds (type 4) Kekule orders: the MDL writers and InChI refuse bonds without
     * an order.
     */
    private static IAtomContainer kekulize(IAtomContainer c) throws CDKException {
        // Query containers are passed through without Kekulé orders.
        if (!(c instanceof QueryAtomContainer)) {
            Kekulization.kekulize(c);
        }
        return c;
    }

    /**
     * Returns the plain container of a molecule for the MDL writers with Kekule orders for its
     * aromatic bonds and the query atoms (atom lists) of the atoms that have a query.
     */
    private static IAtomContainer mdl(IAtomContainer c, Molecule m) throws CDKException {
        // Kekulizes c in place, so the container the caller passed is changed as well.
        kekulize(c);
        // Requires the plain and the query container to keep the atoms of m in the same order,
        // because atom i of one replaces atom i of the other.
        IAtomContainer query = CdkConverter.toCdk(m, true);
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getQueryString() != null) {
                // deref unwraps the query atom so that setAtom stores the atom itself, not a
                // reference wrapper.
                c.setAtom(i, AtomRef.deref(query.getAtom(i)));
            }
        }
        return c;
    }

    private String molfile(Molecule m) throws CDKException, IOException {
        if (m.isReaction()) {
            throw new MolExportException(format + " cannot hold a reaction");
        }
        IAtomContainer c = mdl(CdkConverter.toCdk(m, false), m);
        StringWriter sw = new StringWriter();
        // V2000 count fields hold three digits, so 1000 atoms or 1000 bonds switch to V3000; 999
        // of each still fit V2000.
        try (IChemObjectWriter w = c.getAtomCount() > 999 || c.getBondCount() > 999 ? new MDLV3000Writer(sw)
                : new MDLV2000Writer(sw)) {
            w.write(c);
        }
        return sw.toString();
    }

    private String rxnfile(Molecule m) throws CDKException, IOException {
        if (!(m instanceof RxnMolecule r)) {
            throw new MolExportException(format + " holds reactions only");
        }
        IReaction reaction = CdkConverter.reactionToCdk(r, false);
        for (int side = 0; side < 3; side++) {
            // The CDK side containers are matched by index to the components of r; mdl changes
            // them in place, so its return value is not needed.
            IAtomContainerSet set = CdkConverter.side(reaction, side);
            for (int i = 0; i < set.getAtomContainerCount(); i++) {
                mdl(set.getAtomContainer(i), r.getComponent(side, i));
            }
        }
        StringWriter sw = new StringWriter();
        try (MDLRXNWriter w = new MDLRXNWriter(sw)) {
            w.write(reaction);
        }
        // The codes are patched into the written text because the writer always leaves that field
        // 0.
        return markReactingCenters(sw.toString(), r);
    }

    /**
     * Writes the reacting-centre codes of the bonds into their bond lines (the last field), which
     * the CDK writer leaves 0; the components follow in the order of the sides.
     */
    private static String markReactingCenters(String rxn, RxnMolecule r) {
        // Components are flattened in side order 0, 1, 2, the order in which their $MOL blocks are
        // matched below.
        List<Molecule> components = new ArrayList<>();
        for (int side = 0; side < 3; side++) {
            for (int i = 0; i < r.getComponentCount(side); i++) {
                components.add(r.getComponent(side, i));
            }
        }
        // The limit -1 keeps trailing empty strings, so that join gives back the final newline.
        String[] lines = rxn.split("\n", -1);
        int c = 0;
        for (int i = 0; i < lines.length; i++) {
            // Each "$MOL" line takes the next component; any extra blocks are left as written.
            if (lines[i].equals("$MOL") && c < components.size()) {
                Molecule m = components.get(c++);
                for (int k = 0; k < m.getBondCount(); k++) {
                    // After "$MOL" come three header lines and the counts line, so atoms start at
                    // i + 5; with 3 atoms, bond 0 is at i + 8.
                    int line = i + 5 + m.getAtomCount() + k;
                    // The code goes into columns 19 to 21 (index 18 to 20), right-aligned, so -1
                    // becomes " -1". Lines shorter than 21 characters and bonds with code 0 are
                    // left as they are.
                    if (m.getBond(k).getReactingCenter() != 0 && lines[line].length() >= 21) {
                        lines[line] = lines[line].substring(0, 18) + String.format("%3d", m.getBond(k).getReactingCenter())
                                + lines[line].substring(21);
                    }
                }
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Returns the properties of the molecule as data text.
     *
     * @return the properties as SD data items or as RDF data fields
     */
    private String data(Molecule m, boolean rdf) throws CDKException, IOException {
        StringBuilder sb = new StringBuilder();
        for (String key : m.properties().getKeys()) {
            Object v = m.getPropertyObject(key);
            // Null values are skipped. In rdf, a "$REGNO" that matches REGNO is skipped because
            // rdf() already put it in the head line; one that does not match is written as an
            // ordinary field.
            if (v == null || rdf && key.equals("$REGNO") && REGNO.matcher(v.toString()).matches()) {
                continue;
            }
            if (!rdf) {
                // An SD data item is a "> <key>" line, then the value, then a blank line that ends
                // it.
                sb.append("> <").append(key).append(">\n").append(MPropHandler.getPropertyString(m, key)).append("\n\n");
            } else if (v instanceof Molecule vm) {
                // A property that holds a molecule is embedded as a molfile after "$DATUM $MFMT".
                sb.append("$DTYPE ").append(key).append("\n$DATUM $MFMT\n").append(molfile(vm));
            } else {
                sb.append("$DTYPE ").append(key).append("\n$DATUM ").append(v).append('\n');
            }
        }
        return sb.toString();
    }

    private String rdf(Molecule m) throws CDKException, IOException {
        // The head line is "$RFMT" for reactions and "$MFMT" for molecules.
        StringBuilder sb = new StringBuilder(m.isReaction() ? "$RFMT" : "$MFMT");
        Object regno = m.getPropertyObject("$REGNO");
        // A missing property gives no match, so no registry field is written.
        Matcher reg = REGNO.matcher(regno == null ? "" : regno.toString());
        if (reg.matches()) {
            // For example, "RE7" becomes " $REREG 7".
            sb.append(" $").append(reg.group(1)).append(reg.group(2)).append("REG ").append(reg.group(3));
        }
        sb.append('\n').append(m.isReaction() ? rxnfile(m) : molfile(m));
        // The data fields follow the structure text, with "$REGNO" left out when it went into the
        // head line.
        return sb.append(data(m, true)).toString();
    }
}
