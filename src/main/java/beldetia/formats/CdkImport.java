/*
 * Reads one record for each next() call from the shared line reader and turns it into a Molecule
 * through CdkConverter, returning null at the end of input. The line formats parse one non-blank
 * line. The MDL formats collect the text of a record and parse it with the V2000 or V3000 reader.
 * Every parsed structure then gets two repairs: implicit hydrogens on aromatic atoms, and parity
 * stereo counted in atom order. SD data items and RDF data fields become properties. An RDF
 * registry number is stored in "$REGNO" in the form CdkExport splits again. readRdfRecord reads
 * one line past its record and pushes it back for the next call.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads smiles, cxsmiles, smarts, cxsmarts (one record a line), mol, sdf (data items become
 * properties), rxn and rdf (data fields become properties, the registry number "$REGNO")
 * through CDK.
 */
class CdkImport extends RecordImport {

    /**
     * Matches a field such as "$MIREG 42" in the head line; the groups are joined back as "MI42".
     */
    private static final Pattern REGNO = Pattern.compile("\\$([MR])([IE])REG\\s+(\\S+)");

    private final String format;

    CdkImport(String format) {
        this.format = format;
    }

    @Override
    Molecule next() throws IOException {
        switch (format) {
            case "mol":
            case "sdf":
                return readSdfRecord();
            case "rxn":
                return readRxn();
            case "rdf":
                return readRdfRecord();
            // Covers smiles, cxsmiles, smarts and cxsmarts, one record per line.
            default:
                return readLineRecord();
        }
    }

    private Molecule readLineRecord() throws IOException {
        String line = readNonBlankLine();
        if (line == null) {
            return null;
        }
        line = line.strip();
        try {
            if (format.endsWith("smarts")) {
                QueryAtomContainer q = new QueryAtomContainer(CdkConverter.BUILDER);
                // parse returns false rather than throwing, so the error text comes from
                // getLastErrorMesg.
                if (!Smarts.parse(q, line)) {
                    throw new MolFormatException("Cannot read SMARTS '" + line + "': " + Smarts.getLastErrorMesg());
                }
                // Any atom with a reaction role means the SMARTS had reaction parts, so the whole
                // container is split into a reaction.
                for (IAtom a : q.atoms()) {
                    if (a.getProperty(CDKConstants.REACTION_ROLE) != null) {
                        return CdkConverter.fromCdk(CdkConverter.toReaction(q));
                    }
                }
                return CdkConverter.fromCdk(q);
            }
            SmilesParser sp = new SmilesParser(CdkConverter.BUILDER);
            // Only the first whitespace-separated field is searched for '>', so a title after the
            // SMILES cannot make a molecule look like a reaction.
            return line.split("\\s", 2)[0].contains(">") ? CdkConverter.fromCdk(sp.parseReactionSmiles(line))
                    : CdkConverter.fromCdk(sp.parseSmiles(line));
        } catch (CDKException e) {
            throw new MolFormatException("Cannot read " + format + " '" + line + "': " + e.getMessage(), e);
        }
    }

    /**
     * Reads a molfile and the SD data items after it up to "$$$$".
     */
    private Molecule readSdfRecord() throws IOException {
        StringBuilder block = new StringBuilder();
        String line;
        // The loop consumes the "M  END" line without storing it, and it also stops at "$$$$" or
        // at the end of input.
        while ((line = readLine()) != null && !line.startsWith("M  END") && !line.strip().equals("$$$$")) {
            block.append(line).append('\n');
        }
        // Only blank text at the end of input ends reading; a record with text but no "M  END" is
        // still parsed.
        if (line == null && block.toString().isBlank()) {
            return null;
        }
        // Puts back the "M  END" line the loop consumed, and supplies one to a record that ended
        // at "$$$$" without it.
        block.append("M  END\n");
        Molecule m;
        try {
            m = parse(block.toString(), false);
        } catch (MolFormatException | RuntimeException e) {
            // Skips the rest of the failed record up to "$$$$", so the next call starts at the
            // next record.
            while (line != null && !line.strip().equals("$$$$")) {
                line = readLine(); // the data items of the unreadable record are no record of their own
            }
            throw e;
        }
        String key = null;
        StringBuilder value = new StringBuilder();
        // If the molfile loop already stopped at "$$$$", no data lines are read. Otherwise lines
        // are read up to "$$$$" or the end of input; the old line is checked before the next one
        // is read.
        while (line != null && !line.strip().equals("$$$$") && (line = readLine()) != null && !line.strip().equals("$$$$")) {
            // The key is the text between the first '<' and the last '>', so "> <MW>" gives "MW".
            // The max call turns a line with no '>' after its '<' into an empty key instead of an
            // exception.
            if (key == null && line.startsWith(">") && line.indexOf('<') > 0) {
                key = line.substring(line.indexOf('<') + 1, Math.max(line.indexOf('<') + 1, line.lastIndexOf('>')));
                value.setLength(0);
            } else if (key != null && line.isEmpty()) {
                m.setProperty(key, value.toString());
                key = null;
            } else if (key != null) {
                // The lines of a multi-line value are joined with '\n'.
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
        // A value that ends at "$$$$" or at the end of input, without a blank line, is still
        // stored.
        if (key != null) {
            m.setProperty(key, value.toString());
        }
        return m;
    }

    private Molecule readRxn() throws IOException {
        StringBuilder text = new StringBuilder();
        // An rxn input is a single record: all the remaining lines are read.
        for (String line; (line = readLine()) != null; ) {
            text.append(line).append('\n');
        }
        return text.toString().isBlank() ? null : parse(text.toString(), true);
    }

    /**
     * Parses a molfile or an rxn file.
     *
     * @param rxn true for an rxn file, false for a molfile
     */
    private Molecule parse(String text, boolean rxn) throws MolFormatException {
        // Rxn text that starts with "$RXN V3000" gets the V3000 rxn reader, and other rxn text the
        // V2000 one. A molfile that contains "V3000" anywhere gets the V3000 molfile reader.
        try (ISimpleChemObjectReader r = rxn && text.startsWith("$RXN V3000") ? new MDLRXNV3000Reader(new StringReader(text))
                : rxn ? new MDLRXNV2000Reader(new StringReader(text)) : text.contains("V3000")
                ? new MDLV3000Reader(new StringReader(text)) : new MDLV2000Reader(new StringReader(text))) {
            if (rxn) {
                IReaction x = r.read(CdkConverter.BUILDER.newReaction());
                // Both repairs are applied to each component of the reaction, the same as for a
                // single molecule.
                ReactionManipulator.getAllAtomContainers(x).forEach(c -> parityInAtomOrder(aromaticHydrogens(c)));
                return CdkConverter.fromCdk(x);
            }
            return CdkConverter.fromCdk(parityInAtomOrder(aromaticHydrogens(r.read(CdkConverter.BUILDER.newAtomContainer()))));
        } catch (CDKException | IOException | IllegalArgumentException e) {
            // The line number is where the reader stands after the record was consumed, hence
            // "before line".
            throw new MolFormatException("Cannot read " + format + " record before line " + in.getLineNumber() + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Returns the container with the implicit hydrogens of the atoms at aromatic bonds (molfile bond
     * type 4), which the MDL readers leave unset: those that the atom types of a Kekulé form of a
     * copy give, a nitrogen getting one where the form needs it (pyrrole). Without a Kekulé form
     * (a part of a ring) the atoms have none.
     */
    private static IAtomContainer aromaticHydrogens(IAtomContainer c) {
        List<IAtom> open = new ArrayList<>();
        for (IAtom a : c.atoms()) {
            // Only aromatic atoms whose count the reader left unset are handled. They get 0 first,
            // which they keep if no Kekulé form is found.
            if (a.getImplicitHydrogenCount() == null && a.isAromatic()) {
                a.setImplicitHydrogenCount(0);
                open.add(a);
            }
        }
        if (open.isEmpty()) {
            return c;
        }
        try {
            // Kekulization and atom typing work on a clone, so only the hydrogen counts reach c.
            // Atoms are matched by their index in c.
            IAtomContainer k = c.clone();
            // Every failed attempt gives one more aromatic nitrogen, taken in the order of open, a
            // hydrogen and then tries again. For pyrrole with open [C, C, C, C, N], the first
            // failure moves i to 4, N gets one hydrogen, and the retry succeeds.
            for (int i = 0; ; i++) {
                try {
                    Kekulization.kekulize(k);
                    break;
                } catch (CDKException e) {
                    // the next aromatic nitrogen takes a hydrogen, as that of pyrrole
                    while (i < open.size() && open.get(i).getAtomicNumber() != 7) {
                        i++;
                    }
                    if (i == open.size()) {
                        // No nitrogen is left to try, so every open atom keeps 0.
                        return c;
                    }
                    k.getAtom(c.indexOf(open.get(i))).setImplicitHydrogenCount(1);
                }
            }
            // Atom types are perceived on the Kekulé copy, and then the hydrogen adder computes
            // each open atom's count there, which is copied back to the same atom of c.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(k);
            for (IAtom a : open) {
                CDKHydrogenAdder.getInstance(CdkConverter.BUILDER).addImplicitHydrogens(k, k.getAtom(c.indexOf(a)));
                a.setImplicitHydrogenCount(k.getAtom(c.indexOf(a)).getImplicitHydrogenCount());
            }
        } catch (CloneNotSupportedException | CDKException e) {
            // the atoms without an atom type keep no hydrogens
        }
        return c;
    }

    /**
     * Returns the container with the tetrahedral centres of a molfile without coordinates taken
     * against their neighbours in atom order, a hydrogen (or the atom itself for an implicit one)
     * last, as the parity counts them: the CDK readers take the parity against the neighbours in
     * bond order with the hydrogen moved last.
     */
    private static IAtomContainer parityInAtomOrder(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            // Any coordinate on any atom means the stereo comes from the geometry, so the
            // container is returned unchanged.
            if (a.getPoint2d() != null || a.getPoint3d() != null) {
                return c;
            }
        }
        List<IStereoElement> stereo = new ArrayList<>();
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            if (se instanceof ITetrahedralChirality t) {
                IAtom[] l = t.getLigands().clone();
                // The chiral atom itself, standing for an implicit hydrogen, and any hydrogen sort
                // after every real atom index; other ligands sort by their index.
                ToIntFunction<IAtom> order = x -> x.equals(t.getChiralAtom()) || "H".equals(x.getSymbol()) ? c.getAtomCount()
                        : c.indexOf(x);
                int h = 0;
                // h is the place of the hydrogen among the first three ligands, or 3 if it is
                // already last or there is none.
                while (h < 3 && order.applyAsInt(l[h]) < c.getAtomCount()) {
                    h++;
                }
                Arrays.sort(l, Comparator.comparingInt(order));
                // moving the hydrogen from place h to the end passes 3 - h ligands
                se = new TetrahedralChirality(t.getChiralAtom(), l, h % 2 == 0 ? t.getStereo().invert() : t.getStereo());
            }
            // Stereo elements other than tetrahedral centres are kept unchanged.
            stereo.add(se);
        }
        c.setStereoElements(stereo);
        return c;
    }

    /**
     * Reads an RDF record: "$RFMT" with an rxn or "$MFMT" with a molfile, then "$DTYPE" and
     * "$DATUM" lines.
     */
    private Molecule readRdfRecord() throws IOException {
        String head;
        // Lines before a record head, such as "$RDFILE" and "$DATM", are skipped.
        do {
            head = readLine();
            if (head == null) {
                return null;
            }
        } while (!head.startsWith("$RFMT") && !head.startsWith("$MFMT"));
        StringBuilder text = new StringBuilder();
        String line;
        // The structure text ends at the first "$DTYPE" or at the next record head.
        while ((line = readLine()) != null && !line.startsWith("$DTYPE") && !isRdfHead(line)) {
            text.append(line).append('\n');
        }
        Molecule m = parse(text.toString(), head.startsWith("$RFMT"));
        Matcher reg = REGNO.matcher(head);
        // find is used because the registry field follows "$MFMT" or "$RFMT" on the same head
        // line.
        if (reg.find()) {
            m.setProperty("$REGNO", reg.group(1) + reg.group(2) + reg.group(3));
        }
        String key = null;
        StringBuilder value = new StringBuilder();
        // The data loop runs up to the next record head or the end of input, and each "$DTYPE"
        // stores the previous field first.
        for (; line != null && !isRdfHead(line); line = readLine()) {
            if (line.startsWith("$DTYPE")) {
                if (key != null) {
                    m.setProperty(key, value.toString());
                }
                key = line.substring(6).strip();
                value.setLength(0);
            } else if (line.startsWith("$DATUM")) {
                // The text after "$DATUM" starts the value and later lines are appended with '\n',
                // so an embedded "$DATUM $MFMT" molfile comes back as text.
                value.append(line.substring(6).strip());
            } else {
                value.append('\n').append(line);
            }
        }
        if (key != null) {
            m.setProperty(key, value.toString());
        }
        // The line that ended the loop, the next head or null, goes back to the reader so the next
        // call starts at it.
        pushBack(line);
        return m;
    }

    private static boolean isRdfHead(String line) {
        // A line is a record head only if it starts with "$RFMT" or "$MFMT"; a "$DATUM $MFMT" line
        // is not one.
        return line.startsWith("$RFMT") || line.startsWith("$MFMT");
    }
}
