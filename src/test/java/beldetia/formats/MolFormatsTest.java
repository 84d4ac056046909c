/*
 * Tests reading and writing molecules and reactions through the importer and exporter. Most cases
 * import a file or a string, write it in one or more formats, read it back and compare the results
 * by their unique SMILES, so atom order and layout do not matter. readAll drains and closes an
 * importer, roundTrip writes a list to a byte buffer and reads it back without naming a format,
 * and unique gives the comparison text. A two-atom molfile template and a reaction built from it
 * feed many cases. Other cases cover iterator errors, query atoms, stereo, data groups, encodings
 * and the copy of a multicenter group.
 */
package beldetia.formats;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class MolFormatsTest {

    /**
     * Template molfile with a C and an O, the atoms carrying atom-map numbers 1 and 2 in the
     * mapping column; %d is the bond order, so String.format(RXN_MOL, 1) gives a single C-O bond
     * and String.format(RXN_MOL, 2) a C=O bond, which is why unique() of the first one reads
     * "[CH3:1][OH:2]".
     */
    private static final String RXN_MOL = "name\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  1  0  0\n"
            + "    1.5000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  2  0  0\n"
            + "  1  2  %d  0  0  0  0\nM  END\n";
    /**
     * The header counts "2  1" give two reactants, C-O and C-N (the N comes from replacing " O "),
     * and one product, C=O. Every component keeps maps 1 and 2, so product atom 1 carries map 2 in
     * the tests.
     */
    private static final String RXN = "$RXN\n\n  test\n\n  2  1\n$MOL\n" + String.format(RXN_MOL, 1)
            + "$MOL\n" + String.format(RXN_MOL, 1).replace(" O ", " N ") + "$MOL\n" + String.format(RXN_MOL, 2);

    /**
     * The importer is read until read() returns null and is then closed, so callers pass a fresh
     * importer and must not use it afterwards.
     */
    private static List<Molecule> readAll(MolImporter mi) throws IOException {
        List<Molecule> l = new ArrayList<>();
        for (Molecule m; (m = mi.read()) != null; ) {
            l.add(m);
        }
        mi.close();
        return l;
    }

    /**
     * The exporter is closed by try-with-resources before the buffer is read, so all text is
     * written out first. The reader gets no format name and must detect it from the content.
     */
    private static List<Molecule> roundTrip(List<Molecule> mols, String format) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MolExporter ex = new MolExporter(bos, format)) {
            for (Molecule m : mols) {
                ex.write(m);
            }
        }
        return readAll(new MolImporter(new ByteArrayInputStream(bos.toByteArray())));
    }

    /**
     * Comparison key used throughout: two molecules count as the same structure when this text is
     * equal, whatever their atom order or coordinates.
     */
    private static String unique(Molecule m) throws IOException {
        return MolExporter.exportToFormat(m, "smiles:u");
    }

    @Test
    void smilesFileAndStringWrittenAsSmilesCxsmilesSdfMrvReadBack(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("in.smi");
        Files.writeString(file, "CC(=O)O\nc1ccccc1N\nC[C@H](N)C(=O)O\n");
        List<Molecule> mols = readAll(new MolImporter(file.toString()));
        // A fourth molecule comes from a string with both charges, which gives the four molecules
        // asserted next.
        mols.add(MolImporter.importMol("[O-]C(=O)CC[NH3+]"));
        assertEquals(4, mols.size());
        for (int i = 0; i < mols.size(); i++) {
            // IDs m0 to m3 show which formats carry data properties through the round trip.
            mols.get(i).setProperty("ID", "m" + i);
        }
        for (String format : new String[] {"smiles", "cxsmiles", "sdf", "mrv"}) {
            List<Molecule> back = roundTrip(mols, format);
            assertEquals(mols.size(), back.size(), format);
            for (int i = 0; i < mols.size(); i++) {
                assertEquals(unique(mols.get(i)), unique(back.get(i)), format);
                // Only SDF and MRV are checked for the ID; for SMILES and CXSMILES only the
                // structures are compared.
                if (format.equals("sdf") || format.equals("mrv")) {
                    assertEquals("m" + i, back.get(i).getPropertyObject("ID"), format);
                }
            }
        }
    }

    @Test
    void reactionSmartsAndRxnFileInQueryMode(@TempDir Path dir) throws IOException {
        Path smarts = dir.resolve("r.sma");
        // Reaction SMARTS with maps 1 to 4: an acid and an N as reactants, the amide as product,
        // so its second product atom is the O with map 2.
        Files.writeString(smarts, "[C:1](=[O:2])[OH:3].[N:4]>>[C:1](=[O:2])[N:4]\n");
        Path rxn = dir.resolve("r.rxn");
        Files.writeString(rxn, RXN);
        for (Path p : new Path[] {smarts, rxn}) {
            MolImporter mi = new MolImporter(p.toString());
            // Query mode is set before the first read, as the importer is used in that mode here.
            mi.setQueryMode(true);
            RxnMolecule r = RxnMolecule.getReaction(mi.read());
            mi.close();
            assertNotNull(r, p.toString());
            assertEquals(2, r.getReactants().length);
            assertEquals(1, r.getProducts().length);
            // Both sources agree on these maps: reactant 0 atom 0 has map 1 and product atom 1 has
            // map 2, in the SMARTS as in the RXN text.
            assertEquals(1, r.getReactants()[0].getAtom(0).getAtomMap());
            assertEquals(2, r.getProduct(0).getAtom(1).getAtomMap());
            // Each reaction is written as SMARTS and as RXN and read again in query mode; the
            // reactant count and map 2 must survive both.
            for (String format : new String[] {"smarts", "rxn"}) {
                String text = MolExporter.exportToFormat(r, format);
                MolImporter back = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                back.setQueryMode(true);
                RxnMolecule r2 = RxnMolecule.getReaction(back.read());
                assertEquals(2, r2.getReactants().length, text);
                assertEquals(2, r2.getProduct(0).getAtom(1).getAtomMap(), text);
            }
        }
        // The exported SMARTS writes the hydroxyl as [OH1:3], so the hydrogen count is spelled out
        // even where the input had [OH:3].
        assertEquals("[C:1](=[O:2])[OH1:3].[N:4]>>[C:1](=[O:2])[N:4]", MolExporter.exportToFormat(
                readAll(queryImporter(smarts)).get(0), "smarts"));
    }

    private static MolImporter queryImporter(Path p) throws IOException {
        MolImporter mi = new MolImporter(p.toString());
        mi.setQueryMode(true);
        return mi;
    }

    @Test
    void rdfOfTwoNamedReactionsWithDataFields(@TempDir Path dir) throws IOException {
        Path rdf = dir.resolve("lib.rdf");
        // RDF with a header and two records. The first is an RXN with registry 7 and three data
        // items, one of them (EXAMPLE) a molfile after $MFMT. The second has only a NAME.
        Files.writeString(rdf, "$RDFILE 1\n$DATM 01/01/25 10:00\n$RFMT $RIREG 7\n" + RXN
                + "$DTYPE NAME\n$DATUM Amide formation\n$DTYPE REACTIVITY\n$DATUM charge(ratom(1)) < 1\n"
                + "$DTYPE EXAMPLE\n$DATUM $MFMT\n" + String.format(RXN_MOL, 1)
                + "$RFMT\n" + RXN + "$DTYPE NAME\n$DATUM Second\n");
        List<Molecule> l = readAll(queryImporter(rdf));
        assertEquals(2, l.size());
        assertTrue(l.get(0).isReaction() && l.get(1).isReaction());
        assertEquals("Amide formation", l.get(0).getPropertyObject("NAME"));
        assertEquals("charge(ratom(1)) < 1", l.get(0).getPropertyObject("REACTIVITY"));
        // The record's "$RIREG 7" comes back as the property "$REGNO" with the value "RI7".
        assertEquals("RI7", l.get(0).getPropertyObject("$REGNO"));
        assertEquals("Second", beldetia.marvin.io.MPropHandler.getPropertyString(l.get(1), "NAME"));
        // The EXAMPLE datum is kept as the molfile text, so it is imported again here; with bond
        // order 1 it reads as the mapped C-O.
        Molecule example = new MolImporter(new ByteArrayInputStream(((String) l.get(0).getPropertyObject("EXAMPLE"))
                .getBytes(StandardCharsets.UTF_8))).read();
        assertEquals("[CH3:1][OH:2]", unique(example));
    }

    @Test
    void inchiAndCleanTo2D() throws IOException {
        // The format name is accepted as "InChI" and as "inchi".
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3", MolExporter.exportToFormat(MolImporter.importMol("CCO"), "InChI"));
        assertEquals("InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H", MolExporter.exportToFormat(MolImporter.importMol("c1ccccc1"), "inchi"));
        Molecule m = MolImporter.importMol("CC(=O)Nc1ccccc1");
        assertEquals(0, m.getDim());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bos, "sdf");
        // Export with 2D cleaning for molecules that pass FILTER_DIM0; m has dimension 0, and the
        // file read back has dimension 2 with separate atom positions.
        ex.setClean(2, null, MolExporter.FILTER_DIM0);
        ex.write(m);
        Molecule back = new MolImporter(new ByteArrayInputStream(bos.toByteArray())).read();
        assertEquals(2, back.getDim());
        assertNotEquals(back.getAtom(0).getLocation(), back.getAtom(1).getLocation());
        // Writing leaves the caller's molecule at dimension 0.
        assertEquals(0, m.getDim());
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CCO.O>>CC=O");
        // Cleaning a reaction lays the components out left to right: the last atom of the first
        // reactant lies left of the water's O, which lies left of the product's first atom.
        Cleaner.clean(r, 2, null);
        assertEquals(2, r.getProduct(0).getDim());
        assertTrue(r.getReactants()[0].getAtom(2).getX() < r.getReactants()[1].getAtom(0).getX());
        assertTrue(r.getReactants()[1].getAtom(0).getX() < r.getProduct(0).getAtom(0).getX());
    }

    @Test
    void malformedSmilesAndUnknownFormat() throws IOException {
        // An unclosed ring bond and unclosed branches make the SMILES unreadable.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1CC(("));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new MolExporter(new ByteArrayOutputStream(), "nosuchformat:u"));
        assertTrue(e.getMessage().contains("nosuchformat"), e.getMessage());
        // An unknown option of a known format is rejected as an unknown format is.
        assertThrows(IllegalArgumentException.class, () -> new MolExporter(new ByteArrayOutputStream(), "smiles:nosuchoption"));
        // an unreadable record is reported by next() and the iteration goes on after it
        Iterator<Molecule> it = new MolImporter(new ByteArrayInputStream("CC\nC1CC((\nCCC\n".getBytes(StandardCharsets.UTF_8))).getMoleculeIterator();
        assertEquals(2, it.next().getAtomCount());
        assertTrue(it.hasNext());
        NoSuchElementException bad = assertThrows(NoSuchElementException.class, it::next);
        assertInstanceOf(MolFormatException.class, bad.getCause());
        assertEquals(3, it.next().getAtomCount());
        assertFalse(it.hasNext());
        // a malformed document is one error, then the input ends
        it = new MolImporter(new ByteArrayInputStream("<cml><molecule><atom></molecule></cml>".getBytes(StandardCharsets.UTF_8))).getMoleculeIterator();
        assertThrows(NoSuchElementException.class, it::next);
        assertFalse(it.hasNext());
    }

    @Test
    void molfileTitleLikeAnotherFormatsStart() throws IOException {
        // Each title replaces "name" in the header line and looks like the start of some other
        // text; the importer must still read a molfile and give the mapped C-O.
        for (String title : new String[] {"BMS-986165", "<untitled>", "{1}", "%!", "GIF8", "$RXN"}) {
            assertEquals("[CH3:1][OH:2]", unique(MolImporter.importMol(String.format(RXN_MOL, 1).replace("name", title))), title);
        }
    }

    @Test
    void sdRecordEndWithTrailingSpaces() throws IOException {
        // The first record ends with "$$$$ " with a trailing space; it must still end the record,
        // giving two molecules with the first ID intact.
        String sd = String.format(RXN_MOL, 1) + "> <ID>\n1\n\n$$$$ \n" + String.format(RXN_MOL, 2) + "> <ID>\n2\n\n$$$$\n";
        List<Molecule> l = readAll(new MolImporter(new ByteArrayInputStream(sd.getBytes(StandardCharsets.UTF_8))));
        assertEquals(2, l.size());
        assertEquals("1", l.get(0).getPropertyObject("ID"));
    }

    @Test
    void rdfOfV3000ReactionsIsNoMolfile() throws IOException {
        // Minimal V3000 connection table of one carbon atom, used below as both the reactant and
        // the product.
        String ctab = "M  V30 BEGIN CTAB\nM  V30 COUNTS 1 0 0 0 0\nM  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\nM  V30 END ATOM\n"
                + "M  V30 END CTAB\n";
        // An RDF record whose reaction is in V3000 form; it must be read as a reaction, not as a
        // molfile, and keep its NAME datum.
        Molecule r = MolImporter.importMol("$RDFILE 1\n$DATM 01/01/25 10:00\n$RFMT\n$RXN V3000\n\n  test\n\nM  V30 COUNTS 1 1\n"
                + "M  V30 BEGIN REACTANT\n" + ctab + "M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n" + ctab
                + "M  V30 END PRODUCT\nM  END\n$DTYPE NAME\n$DATUM one\n");
        assertTrue(r.isReaction());
        assertEquals("one", r.getPropertyObject("NAME"));
    }

    @Test
    void stereoCentresThroughMolfilesWithoutCoordinates() throws IOException {
        // Tetrahedral centres, including one with an explicit [H] and a reaction, are written
        // without coordinates to SDF, or RXN for the reaction, and read back; equal unique SMILES
        // show that the parity held.
        for (String s : new String[] {"O[C@H]1CCCC[C@@H]1O", "OC[C@H]1OC(O)[C@H](O)[C@@H](O)[C@@H]1O", "C[C@H](N)C(=O)O",
                "F[C@]([H])(Cl)Br", "O[C@H]1CCCC[C@@H]1O>>O[C@H]1CCCC[C@@H]1Cl"}) {
            Molecule m = MolImporter.importMol(s);
            assertEquals(unique(m), unique(MolImporter.importMol(MolExporter.exportToFormat(m, m.isReaction() ? "rxn" : "sdf"))), s);
        }
        // the parity counts by atom number, whatever the order of the bond lines: the bond to the H first
        Molecule m = MolImporter.importMol("F[C@]([H])(Cl)Br");
        // Swaps the F-C bond line (atoms 1 and 2) with the C-H bond line (atoms 2 and 3), so the
        // configuration must come out the same whatever order the bond lines are in.
        String sd = MolExporter.exportToFormat(m, "sdf").replace("  1  2  1  0  0  0  0\n  2  3", "  2  3  1  0  0  0  0\n  1  2");
        assertEquals(unique(m), unique(MolImporter.importMol(sd)), sd);
    }

    @Test
    void molfileQueryAtomsQAndAExcludeTheirElements() throws Exception {
        // Each row gives the replacement for the O's symbol field, the expected SMARTS of that
        // atom, and whether the query matches ethane. Q excludes C and H, so it misses the second
        // C of "CC"; A excludes only H and matches; QH excludes C and misses.
        for (String[] q : new String[][] {{"Q  ", "[!#6!#1:2]", "false"}, {"A  ", "[!#1:2]", "true"}, {"QH ", "[!#6:2]", "false"}}) {
            Molecule m = MolImporter.importMol(String.format(RXN_MOL, 1).replace(" O  ", " " + q[0]));
            assertEquals("[#6:1]-" + q[1], MolExporter.exportToFormat(m, "smarts"), q[0]);
            // as the reaction engine matches a template
            SimpleSearcher s = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, new MolSearchOptions(2));
            s.setQuery(m);
            s.setTarget(MolImporter.importMol("CC"));
            assertEquals(Boolean.parseBoolean(q[2]), s.findNextHit() != null, q[0]);
        }
    }

    @Test
    void atomListsThroughMolfiles() throws IOException {
        // An atom list [#8,#7] alone and in a reaction; after a trip through each molfile-based
        // format the SMARTS must equal the input text exactly.
        for (String s : new String[] {"[#6]-[#8,#7]", "[#6:1]-[#8,#7]>>[#6:1]-[#8,#7]-Cl"}) {
            Molecule m = MolImporter.importMol(s);
            for (String format : m.isReaction() ? new String[] {"rxn", "rdf"} : new String[] {"mol", "sdf", "rdf"}) {
                assertEquals(s, MolExporter.exportToFormat(MolImporter.importMol(MolExporter.exportToFormat(m, format)), "smarts"), format);
            }
        }
    }

    @Test
    void explicitHydrogensOfA2DMoleculeArePlaced() throws IOException {
        // Five heavy atoms with 3+1+1+2+3 = 10 hydrogens, so the "mol:H" export below has 15
        // atoms.
        Molecule m = MolImporter.importMol("C[C@H](O)CC");
        Cleaner.clean(m, 2, null);
        Molecule h = MolImporter.importMol(MolExporter.exportToFormat(m, "mol:H"));
        assertEquals(15, h.getAtomCount());
        // All 15 locations differ, so each added hydrogen got its own coordinates instead of
        // sitting on another atom.
        assertEquals(15, IntStream.range(0, 15).mapToObj(i -> h.getAtom(i).getLocation()).distinct().count());
        // With the hydrogens removed again through "-H", the unique SMILES matches the source, so
        // the wedges written with them keep the stereocentre.
        assertEquals(unique(m), MolExporter.exportToFormat(h, "smiles:u,-H"), "the wedge keeps the configuration");
    }

    @Test
    void rdfRecordsWithoutRdfileHeader() throws IOException {
        // Records start directly with $MFMT and $RFMT without an $RDFILE header: one molecule,
        // then one reaction, each with its NAME.
        String rdf = "$MFMT\n" + String.format(RXN_MOL, 1) + "$DTYPE NAME\n$DATUM a\n$RFMT\n" + RXN + "$DTYPE NAME\n$DATUM b\n";
        List<Molecule> l = readAll(new MolImporter(new ByteArrayInputStream(rdf.getBytes(StandardCharsets.UTF_8))));
        assertEquals(2, l.size());
        assertEquals("a", l.get(0).getPropertyObject("NAME"));
        assertEquals("b", l.get(1).getPropertyObject("NAME"));
    }

    @Test
    void unreadableSdRecordWithDataItemsIsOneError() throws IOException {
        // Three copies of one record with data item ID x; in the middle one the bond points to
        // atom 9 of a two-atom table, so that record, with its data items, is one error and the
        // third record is still read.
        String sd = String.format(RXN_MOL, 1) + "> <ID>\nx\n\n$$$$\n";
        sd = sd + sd.replace("  1  2  1", "  1  9  1") + sd;
        Iterator<Molecule> it = new MolImporter(new ByteArrayInputStream(sd.getBytes(StandardCharsets.UTF_8))).getMoleculeIterator();
        assertEquals("x", it.next().getPropertyObject("ID"));
        assertThrows(NoSuchElementException.class, it::next);
        assertEquals("x", it.next().getPropertyObject("ID"));
        assertFalse(it.hasNext());
    }

    @Test
    void smartsMoleculesWithStereo(@TempDir Path dir) throws IOException {
        Path sma = dir.resolve("q.sma");
        // Stereo SMILES read from a .sma file; F/C=C/F keeps all 4 atoms.
        Files.writeString(sma, "C[C@H](N)C(=O)O\nF/C=C/F\n");
        List<Molecule> l = readAll(new MolImporter(sma.toString()));
        // Written back as SMARTS, the stereocentre keeps its mark and shows its hydrogen count as
        // H1.
        assertEquals("C[C@H1](N)C(=O)O", MolExporter.exportToFormat(l.get(0), "smarts"));
        assertEquals(4, l.get(1).getAtomCount());
    }

    @Test
    void smartsTextWithoutNameFoundFromContent() throws IOException {
        // CCO written as SMARTS and read back with no format name; the content is recognised as
        // SMARTS and gives generic atoms with explicit single bonds.
        Molecule m = MolImporter.importMol(MolExporter.exportToFormat(MolImporter.importMol("CCO"), "smarts"));
        assertEquals("[#6]-[#6]-[#8]", MolExporter.exportToFormat(m, "smarts"));
        // The mapped [C;H3:1] reactant atom still reads as carbon, atomic number 6.
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("[C;H3:1][OH]>>[C:1]~[Cl]");
        assertEquals(6, r.getReactants()[0].getAtom(0).getAtno());
    }

    @Test
    void utf16ExportHasOneByteOrderMarkAndTheMrvHeaderNamesIt() throws IOException {
        // The text is decoded as UTF-16, which takes a leading byte order mark; any mark left in
        // the text means a second one was written. Only the MRV text names the encoding.
        for (String format : new String[] {"sdf", "rdf", "mrv"}) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (MolExporter ex = new MolExporter(bos, format, false, null, "UTF-16")) {
                ex.write(MolImporter.importMol("CCO"));
                ex.write(MolImporter.importMol("CN"));
            }
            String text = new String(bos.toByteArray(), StandardCharsets.UTF_16);
            assertFalse(text.contains("\ufeff"), format);
            assertEquals(format.equals("mrv"), text.contains("encoding=\"UTF-16\""), format);
        }
    }

    @Test
    void propertiesThroughEachFormat() throws IOException {
        // Data items include a two-line value and a null one; after RDF and CXON the keys come
        // back in order without EMPTY, and the line break is kept.
        Molecule m = MolImporter.importMol("CCO");
        m.setProperty("$REGNO", "MI5");
        m.setProperty("NAME", "ethanol");
        m.setProperty("NOTE", "two\nlines");
        m.setPropertyObject("EMPTY", null);
        for (String format : new String[] {"rdf", "cxon"}) {
            Molecule back = roundTrip(List.of(m), format).get(0);
            assertArrayEquals(new String[] {"$REGNO", "NAME", "NOTE"}, back.properties().getKeys(), format);
            assertEquals("MI5", back.getPropertyObject("$REGNO"), format);
            assertEquals("two\nlines", back.getPropertyObject("NOTE"), format);
        }
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CC(=O)O.N>>CC(=O)N");
        // Property values that are a molecule and a Boolean must keep their types through MRV and
        // CXON.
        r.setPropertyObject("EXAMPLE", MolImporter.importMol("CN"));
        r.setPropertyObject("shown", Boolean.TRUE);
        for (String format : new String[] {"mrv", "cxon"}) {
            RxnMolecule back = (RxnMolecule) roundTrip(List.of(r), format).get(0);
            assertEquals("CN", unique((Molecule) back.getPropertyObject("EXAMPLE")), format);
            assertEquals(Boolean.TRUE, back.getPropertyObject("shown"), format);
            assertEquals(unique(r), unique(back), format);
        }
        String rdf = MolExporter.exportToFormat(r, "rdf");
        // RDF writes the molecule-valued property as an embedded molfile after $MFMT, which is
        // then read back as its own structure.
        assertTrue(rdf.contains("$DTYPE EXAMPLE\n$DATUM $MFMT\n"), rdf);
        Molecule example = MolImporter.importMol(MPropHandler.getPropertyString(MolImporter.importMol(rdf), "EXAMPLE"));
        assertEquals("CN", unique(example));
        assertFalse(MolExporter.exportToFormat(r, "mrv").contains("--"));
    }

    @Test
    void aromaticBondsThroughMolfileRxnAndInchi() throws IOException {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("C#C.C#C.C#C>>c1ccccc1");
        Molecule benzene = r.getProduct(0);
        for (int i = 0; i < benzene.getBondCount(); i++) {
            benzene.getBond(i).setFlags(4); // as the reaction engine makes aromatic bonds
        }
        // The bonds flagged this way must come out as aromatic benzene from SDF, from RXN and in
        // the InChI.
        assertEquals("c1ccccc1", unique(MolImporter.importMol(MolExporter.exportToFormat(benzene, "sdf"))));
        assertEquals("c1ccccc1", unique(((RxnMolecule) MolImporter.importMol(MolExporter.exportToFormat(r, "rxn"))).getProduct(0)));
        assertEquals("InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H", MolExporter.exportToFormat(benzene, "inchi"));
    }

    @Test
    void molfileAromaticBondsGetTheRingHydrogens() throws IOException {
        // Pyrrole whose ring bonds all have type 4 and whose N has no hydrogen given; the InChI's
        // C4H5N with h1-5H shows the importer added the N-H, making 4 C-H plus 1 N-H.
        String pyrrole = """
                pyrrole with aromatic bonds (type 4), no hydrogen given


                  5  5  0  0  0  0  0  0  0  0999 V2000
                    0.0000    1.2000    0.0000 N   0  0
                    1.1400    0.3700    0.0000 C   0  0
                    0.7100   -0.9700    0.0000 C   0  0
                   -0.7100   -0.9700    0.0000 C   0  0
                   -1.1400    0.3700    0.0000 C   0  0
                  1  2  4  0
                  2  3  4  0
                  3  4  4  0
                  4  5  4  0
                  5  1  4  0
                M  END
                """;
        assertEquals("InChI=1S/C4H5N/c1-2-4-5-3-1/h1-5H", MolExporter.exportToFormat(MolImporter.importMol(pyrrole), "inchi"));
    }

    @Test
    void hydrogenChargeIsotopeThroughSmiles() throws IOException {
        // Isotope 13 and charge +1 with three hydrogens on each atom; "smiles:H" makes them
        // explicit, 2 heavy atoms + 6 H = 8 atoms.
        Molecule m = MolImporter.importMol("[13CH3][NH3+]");
        MolAtom c = m.getAtom(0);
        MolAtom n = m.getAtom(1);
        assertEquals(13, c.getMassno());
        assertEquals(3, c.getImplicitHcount());
        assertEquals(1, n.getCharge());
        assertEquals(3, n.getImplicitHcount());
        assertEquals("[13CH3][NH3+]", MolExporter.exportToFormat(m, "smiles"));
        assertEquals(8, MolImporter.importMol(MolExporter.exportToFormat(m, "smiles:H")).getAtomCount());
        // "-H" removes plain explicit hydrogens but keeps the deuterium atom [2H].
        assertEquals("CO", MolExporter.exportToFormat(MolImporter.importMol("[H]C([H])([H])O"), "smiles:-H"));
        assertEquals("[2H]C", MolExporter.exportToFormat(MolImporter.importMol("[2H]C"), "smiles:-H"));
    }

    @Test
    void dataRepeatingUnitAndExpandedAbbreviationGroupsThroughMolfiles() throws IOException {
        // V2000 group lines: an SRU group over atoms 2 and 3 with bracket bonds 1 and 3, a data
        // group pKa = 15.9 on atom 4, and an expanded superatom OH on atom 4 crossing bond 3. Each
        // line must appear again, stripped, in the export.
        String groups = """
                M  STY  3   1 SRU   2 DAT   3 SUP
                M  SAL   1  2   2   3
                M  SBL   1  2   1   3
                M  SMT   1 n
                M  SCN  1   1 HH
                M  SDI   1  4    0.9000   -0.0580    0.4000    0.8080
                M  SDI   1  4    2.9976    0.8080    3.4976   -0.0580
                M  SAL   2  1   4
                M  SDT   2 pKa
                M  SED   2 15.9
                M  SAL   3  1   4
                M  SBL   3  1   3
                M  SMT   3 OH
                M  SDS EXP  1   3
                """;
        String mol = """
                propanol, the CH2CH2 a repeating unit with brackets across its bonds, the O with a data group and as the expanded abbreviation OH


                  4  3  0  0  0  0  0  0  0  0999 V2000
                    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    2.5981    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
                    3.8971    0.7500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
                  1  2  1  0
                  2  3  1  0
                  3  4  1  0
                """ + groups + "M  END\n";
        String back = MolExporter.exportToFormat(MolImporter.importMol(mol), "mol");
        // Lines are stripped and checked by membership, so padding and line order may differ in
        // the export.
        List<String> lines = back.lines().map(String::strip).toList();
        for (String line : groups.lines().toList()) {
            assertTrue(lines.contains(line), line + " in\n" + back);
        }
    }

    @Test
    void copyOfAMoleculeHasItsMulticenterGroupOnTheCopysAtoms() {
        // An iron atom and a carbon centre with one bond; the assertion on the original shows that
        // this bond counts as coordinate.
        Molecule m = new Molecule();
        MolAtom fe = new MolAtom(26);
        MolAtom center = new MolAtom(6);
        m.add(fe);
        m.add(center);
        m.add(new MolBond(center, fe, 9));
        m.addSgroup(new MulticenterSgroup(m, center));
        Molecule copy = m.clone();
        // Only the copy's bond is changed. The copy's group reports a non-coordinate bond only if
        // its centre was remapped to the copy's atom; the original's group must still see the
        // unchanged bond.
        copy.getBond(0).setFlags(1);
        assertTrue(((MulticenterSgroup) copy.getSgroup(0)).hasNonCoordinateBond());
        assertFalse(((MulticenterSgroup) m.getSgroup(0)).hasNonCoordinateBond());
    }
}
