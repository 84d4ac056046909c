/*
 * Tests substructure search, identity search, hash codes and search options. Every searcher comes
 * from `SimpleSearcherFactory` with GENERAL aromatization. `read` turns SMILES into a molecule,
 * `searcher` attaches the options, query and target, and `allHits` calls `findNextHit` until it
 * returns null. Search type 2 serves substructure checks, and `identical` uses type 5, which the
 * assertions treat as a whole-structure match.
 */
package com.beldetia.search;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SearchTest {

    /** Reads a template as the reaction code does (query mode), or a plain structure. */
    private static Molecule read(String text, boolean query) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Tests pass true for search templates and false for targets and identity inputs.
        mi.setQueryMode(query);
        return mi.read();
    }

    private static SimpleSearcher searcher(MolSearchOptions options, Molecule query, Molecule target) {
        // A new searcher per call means no hit iteration state carries over between checks.
        SimpleSearcher s = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, options);
        s.setQuery(query);
        s.setTarget(target);
        return s;
    }

    private static List<int[]> allHits(SimpleSearcher s) throws SearchException {
        List<int[]> hits = new ArrayList<>();
        for (SearchHit h; (h = s.findNextHit()) != null; ) {
            // Each hit array is indexed by query atom and holds the matched target atom index.
            hits.add(h.getSingleHit());
        }
        return hits;
    }

    private static boolean identical(Molecule a, Molecule b) throws SearchException {
        // Only whether a first hit exists matters.
        return searcher(new MolSearchOptions(5), a, b).findNextHit() != null;
    }

    private static int hash(Molecule m) {
        // The same second argument is used throughout so that the values stay comparable.
        return new HashCode().getHashCode(m, 15);
    }

    @Test
    void substructureHitsInTurnImplicitHydrogensAndIdentityWithHash() throws Exception {
        // Target atoms: 0 O, 1 C, 2 =O, 3 C, 4 C, 5 C, 6 =O, 7 O. Query 0 is OH, 1 is C, 2 is =O.
        SimpleSearcher acid = searcher(new MolSearchOptions(2), read("[OH]C=O", true), read("OC(=O)CCC(=O)O", false));
        assertArrayEquals(new int[] {0, 1, 2}, acid.findNextHit().getSingleHit());
        // The second acid group maps OH to 7, C to 5 and =O to 6. Each group is found once, with
        // no swap of its two oxygens.
        assertArrayEquals(new int[] {7, 5, 6}, acid.findNextHit().getSingleHit());
        assertNull(acid.findNextHit());

        // In toluene, atom 1 carries the methyl, so only aromatic carbons 2 to 6 have a hydrogen,
        // giving five hits.
        List<int[]> h = allHits(searcher(new MolSearchOptions(2), read("[H][c]", true), read("Cc1ccccc1", false)));
        assertEquals(5, h.size());
        for (int[] hit : h) {
            // An implicit hydrogen is reported as the negative index of the atom that carries it,
            // for example -3 for the hydrogen on carbon 3.
            assertEquals(-hit[1], hit[0]);
        }

        // Ammonium and ammonia differ in charge and hydrogen count. Both the identity check and
        // the hash must tell them apart.
        Molecule ammonium = read("[NH4+]", false);
        Molecule ammonia = read("N", false);
        assertFalse(identical(ammonium, ammonia));
        assertFalse(identical(read("CC", false), read("CCO", false)));
        // Atom order does not matter for identity or for the hash.
        assertTrue(identical(read("OCC", false), read("CCO", false)));
        assertEquals(hash(read("OCC", false)), hash(read("CCO", false)));
        assertNotEquals(hash(ammonium), hash(ammonia));
    }

    @Test
    void substructureRules_orderInsensitiveDedupeHydrogenOnAtomZeroAndCallerUnchanged() throws Exception {
        // a template from a file (no query atoms) is aromatized before matching
        Molecule template = read("C1=CC=CC=C1C(=O)O", false);
        // The para substitution keeps the benzoic acid part, so the template fits.
        Molecule target = read("Cc1ccc(cc1)C(=O)O", false);
        MolSearchOptions options = new MolSearchOptions(2);
        // Order-sensitive search finds two hits over the same target atoms in different orders.
        // Turning it off leaves one.
        assertEquals(2, allHits(searcher(options, template, target)).size());
        // The options object is changed in place and reused by the toluene search below.
        options.setOrderSensitiveSearch(false);
        assertEquals(1, allHits(searcher(options, template, target)).size());

        Molecule toluene = read("c1ccccc1C", false);
        // The export is taken before the search so the later comparison shows that searching
        // leaves the target unchanged.
        String before = MolExporter.exportToFormat(toluene, "cxsmiles");
        List<int[]> h = allHits(searcher(options, read("[H]c", true), toluene));
        assertEquals(5, h.size());
        // Atoms 0 to 4 of the ring carry hydrogens. The hydrogen on atom 0 cannot be written as
        // -0, so it appears as `Integer.MIN_VALUE`.
        assertArrayEquals(new int[] {Integer.MIN_VALUE, 0}, h.get(0));
        assertEquals(before, MolExporter.exportToFormat(toluene, "cxsmiles"));
    }

    @Test
    void identityRules_hydrogenCountPseudoAtomAliasAndAromaticForm() throws Exception {
        // An explicit hydrogen count of 2 on one carbon makes it differ from ethane.
        assertFalse(identical(read("[CH2]C", false), read("CC", false)));

        Molecule x1 = read("CC*", false);
        Molecule x2 = read("CC*", false);
        Molecule y = read("CC*", false);
        // Atom 2 is the pseudo atom. Its alias takes part in both identity and the hash.
        x1.getAtom(2).setAliasstr("X");
        x2.getAtom(2).setAliasstr("X");
        y.getAtom(2).setAliasstr("Y");
        assertTrue(identical(x1, x2));
        assertEquals(hash(x1), hash(x2));
        assertFalse(identical(x1, y));
        assertNotEquals(hash(x1), hash(y));

        Molecule kekule = read("C1=CC=CC=C1", false);
        Molecule aromatic = read("C1=CC=CC=C1", false);
        for (int i = 0; i < aromatic.getBondCount(); i++) {
            // Only the second copy's bonds get flags 4. Identity and the hash must still match the
            // untouched copy.
            aromatic.getBond(i).setFlags(4);
        }
        assertTrue(identical(kekule, aromatic));
        assertEquals(hash(kekule), hash(aromatic));
    }

    @Test
    void identityIsSymmetricInStereo() throws Exception {
        // Each pair sets a stereo-free form against one with a chiral centre or a double-bond
        // configuration.
        for (String[] pair : new String[][] {{"CC(O)N", "C[C@@H](O)N"}, {"CC=CC", "C/C=C/C"}}) {
            // Both directions are checked, so the mismatch cannot depend on which molecule is the
            // query.
            assertFalse(identical(read(pair[0], false), read(pair[1], false)), pair[0]);
            assertFalse(identical(read(pair[1], false), read(pair[0], false)), pair[1]);
            assertTrue(identical(read(pair[1], false), read(pair[1], false)), pair[1]);
        }
    }

    @Test
    void optionsAndErrors_searchTypeOptionStringCopyAndMissingTarget() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        // An unknown key and a non-boolean value both raise `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> options.setOptions("colorMatching=true"));
        assertThrows(IllegalArgumentException.class, () -> options.setOptions("orderSensitiveSearch=maybe"));
        // Null is accepted without an exception.
        options.setOptions(null);
        // Keys are matched regardless of case, and entries are separated by ";" with spaces
        // allowed.
        options.setOptions("ORDERSENSITIVESEARCH=false; stereoSearchType=1");
        MolSearchOptions copy = new MolSearchOptions(5);
        // The copy goes from `options` into `copy`, so type 2 and the order setting replace the
        // copy's own values. CC in CCO then yields one hit instead of two.
        options.clonecopy(copy);
        assertEquals(2, copy.getSearchType());
        assertEquals(1, allHits(searcher(copy, read("CC", true), read("CCO", false))).size());

        // A query with no target makes `findNextHit` throw `SearchException`.
        SimpleSearcher s = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, options);
        s.setQuery(read("C", true));
        assertThrows(SearchException.class, s::findNextHit);
    }
}
