/*
 * Drives the reaction engine directly with SMARTS templates and small SMILES inputs. The config
 * helper applies option setters to a fresh ReactorOptions before building the ReactorConfig from
 * it. Each reactant set is wrapped as on-demand reactants and reacted with ReactorTask.reactAll,
 * one call per set. The combinatorial test instead preprocesses each reactant once and pairs them
 * by hand. Products are turned into unique SMILES strings joined by " + ", so expected and actual
 * results compare regardless of atom order.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.reaction.util.SizedIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The reaction engine behind the licence check, started as the reactors start it: a
 * {@link ReactorConfig} and {@link ReactorTask} per reactant set. Products are compared by unique
 * SMILES.
 */
class ReactionEngineTest {

    /**
     * Puts bromine in place of an aromatic carbon's hydrogen. The part after "..s:" is a
     * selectivity expression on the charge of reactant atom 1.
     */
    static final String BROMINATION = "[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))";
    /**
     * The acid's hydroxyl (map 3) has no product atom and leaves. The carbonyl carbon bonds to a
     * nitrogen carrying at least one hydrogen.
     */
    static final String AMIDE = "[C:1](=[O:4])[OH:3].[N;!H0:2]>>[C:1](=[O:4])[N:2]";

    static Molecule mol(String smiles) throws IOException {
        return MolImporter.importMol(smiles);
    }

    static String usmi(Molecule mol) throws IOException {
        // The "u" option gives the unique form; trim drops the line end of the export so strings
        // compare exactly.
        return MolExporter.exportToFormat(mol, "smiles:u").trim();
    }

    /**
     * @return the unique SMILES of each structure, a list of them joined by " + "
     */
    static String usmi(String... smiles) throws IOException {
        List<String> list = new ArrayList<>();
        for (String s : smiles) {
            list.add(usmi(mol(s)));
        }
        // For example, usmi("O", "CCO") gives water's unique SMILES, then " + ", then ethanol's,
        // in argument order, matching what products() builds for one set.
        return String.join(" + ", list);
    }

    static ReactorConfig config(String reaction, Consumer<ReactorOptions> setup) throws ReactionException {
        ReactorOptions options = new ReactorOptions();
        setup.accept(options);
        ReactorConfig config = new ReactorConfig(options);
        // setReaction can throw ReactionException, which callers pass on instead of catching.
        config.setReaction(ImmutableReaction.builder().reactionString(reaction).build());
        return config;
    }

    /**
     * Reacts each reactant set in turn (sequential mode).
     *
     * @return per reactant set, the product sets
     */
    static List<List<AdvancedReactor.ProductSet>> reactEach(ReactorConfig config, String[]... reactantSets) throws Exception {
        List<List<AdvancedReactor.ProductSet>> results = new ArrayList<>();
        for (String[] set : reactantSets) {
            List<Molecule> mols = new ArrayList<>();
            for (String s : set) {
                mols.add(mol(s));
            }
            // reactAll gives the product sets of one reactant set; the list is empty when the
            // template matches nowhere, as in the ethanol case below.
            results.add(ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(mols, config), config));
        }
        return results;
    }

    /**
     * @return the product sets as unique SMILES (products of a set joined by " + "; the
     * products of a reaction result)
     */
    static List<String> products(List<AdvancedReactor.ProductSet> sets) throws IOException {
        List<String> list = new ArrayList<>();
        for (AdvancedReactor.ProductSet set : sets) {
            List<String> products = new ArrayList<>();
            for (Molecule m : set) {
                // With REACTION or FUSED_REACTION results a set holds reaction molecules, so their
                // product side is listed. Plain products are taken as they are; for example, a
                // fused toluene bromination gives one string with three products.
                for (Molecule p : m instanceof RxnMolecule rxn ? rxn.getProducts() : new Molecule[] {m}) {
                    products.add(usmi(p));
                }
            }
            list.add(String.join(" + ", products));
        }
        return list;
    }

    @Test
    void brominationGivesEachDistinctProductOnce() throws Exception {
        ReactorConfig config = config(BROMINATION, o -> { });
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"Cc1ccccc1"}, new String[] {"c1ccccc1"});
        // Toluene's five ring hydrogens sit at three distinct places, giving three products.
        // Benzene's six equivalent hydrogens give one.
        assertEquals(List.of(usmi("Cc1ccccc1Br"), usmi("Cc1cccc(Br)c1"), usmi("Cc1ccc(Br)cc1")), products(results.get(0)));
        assertEquals(List.of(usmi("Brc1ccccc1")), products(results.get(1)));
    }

    @Test
    void amideFormationSequentialMode() throws Exception {
        ReactorConfig config = config(AMIDE, o -> { });
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config,
                new String[] {"CC(=O)O", "NCC"}, new String[] {"OC(=O)c1ccccc1", "CNC"}, new String[] {"CCO", "NCC"});
        assertEquals(List.of(usmi("CCNC(C)=O")), products(results.get(0)));
        assertEquals(List.of(usmi("CN(C)C(=O)c1ccccc1")), products(results.get(1)));
        // Ethanol has no carboxylic acid, so this set gives an empty list rather than an error.
        assertEquals(List.of(), products(results.get(2)));
    }

    @Test
    void amideFormationCombinatorialMode() throws Exception {
        ReactorConfig config = config(AMIDE, o -> { });
        // each reactant is preprocessed once: equivalent sites count once, a reactant without
        // a site drops out
        List<List<Reactant.ThreadsafeReactant>> positions = new ArrayList<>();
        String[][] inputs = {{"OC(=O)CCC(=O)O", "CCO", "CC(=O)O"}, {"NCC", "CNC"}};
        for (int i = 0; i < inputs.length; i++) {
            List<Reactant.ThreadsafeReactant> list = new ArrayList<>();
            for (String s : inputs[i]) {
                // The first argument is the reactant's position in the template. A molecule with
                // no site for that position gives null, so ethanol never reaches the pairing.
                Reactant.ThreadsafeReactant r = ReactorTask.preprocessReactant(i, mol(s), config);
                if (r != null) {
                    list.add(r);
                }
            }
            positions.add(list);
        }
        List<String> products = new ArrayList<>();
        // Every kept acid meets every kept amine: 2 acids by 2 amines give the four expected
        // amides. The diacid comes first because it was first in the input, and it reacts once
        // despite its two acid groups.
        for (Reactant.ThreadsafeReactant acid : positions.get(0)) {
            for (Reactant.ThreadsafeReactant amine : positions.get(1)) {
                products.addAll(products(ReactorTask.reactAll(List.of(acid.createReactant(), amine.createReactant()), config)));
            }
        }
        assertEquals(List.of(usmi("CCNC(=O)CCC(=O)O"), usmi("CN(C)C(=O)CCC(=O)O"), usmi("CCNC(C)=O"), usmi("CN(C)C(C)=O")),
                products);
    }

    @Test
    void singleInputIsOneReactantSet() throws Exception {
        ReactorConfig config = config(AMIDE, o -> { });
        List<Molecule> input = List.of(mol("CC(=O)O"), mol("NCC"));
        // The single-input reactor's constructor throws LicenseException here; reactAllAndWrap
        // gives the reactants-plus-products result without it.
        assertThrows(LicenseException.class, () -> new SingleInputAdvancedReactor(input, config));

        AdvancedReactor.AdvancedReactorResult result = ReactorTask.reactAllAndWrap(Reactant.OnDemandReactant.wrapAll(input, config), config);
        // The result holds the very molecule object passed in as its reactant.
        assertSame(input.get(0), result.reactants().get(0));
        assertEquals(List.of(usmi("CCNC(C)=O")), products(result.products()));
        List<Molecule> three = List.of(mol("CC(=O)O"), mol("NCC"), mol("NC"));
        ReactionException e = assertThrows(ReactionException.class,
                () -> ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(three, config), config));
        // The template has two reactants, so three molecules are refused, and the message names
        // both counts.
        assertEquals("Wrong number of reactants: 3 instead of 2.", e.getMessage());
    }

    @Test
    void sequentialModeSkipsAnUnreadableReactant() throws Exception {
        // The second line is not valid SMILES (an open branch and an open ring). The alternatives
        // list leaves it out, so index 1 is the third line.
        MolImporter importer = new MolImporter(new ByteArrayInputStream("CC(=O)O\nC1CC(=O\nCCC(=O)O\n".getBytes(StandardCharsets.UTF_8)));
        List<Molecule> acids = new AbstractConcurrentAdvancedReactor.ReactantAlternatives<>(SizedIterator.of(importer));
        assertEquals(List.of(usmi("CC(=O)O"), usmi("CCC(=O)O")), List.of(usmi(acids.get(0)), usmi(acids.get(1))));
    }

    /**
     * @return the reaction read as a template file gives it, with a name
     */
    static Molecule namedReaction(String smarts, String name) throws IOException {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(smarts.getBytes(StandardCharsets.UTF_8)));
        // The text is read in query mode, and the name is stored as the NAME property that the
        // reaction ID option reads.
        importer.setQueryMode(true);
        Molecule rxn = importer.read();
        rxn.setProperty("NAME", name);
        return rxn;
    }

    /**
     * Reacts each reactant set in turn, the reactants carrying "Synthesis Code" as --generate-id
     * sets it.
     */
    static List<List<AdvancedReactor.ProductSet>> reactWithIds(ReactorConfig config, String[]... reactantSets) throws Exception {
        List<List<AdvancedReactor.ProductSet>> results = new ArrayList<>();
        for (int k = 0; k < reactantSets.length; k++) {
            List<Molecule> mols = new ArrayList<>();
            for (int i = 0; i < reactantSets[k].length; i++) {
                Molecule m = mol(reactantSets[k][i]);
                // IDs follow inN.smiles#K, with N the 1-based place in the set and K the 1-based
                // set number; for example, the only reactant of the second set gets in1.smiles#2.
                m.setProperty("Synthesis Code", "in" + (i + 1) + ".smiles#" + (k + 1));
                mols.add(m);
            }
            results.add(ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(mols, config), config));
        }
        return results;
    }

    static String property(Molecule m, String key) {
        // Reads a property as a string; the assertions below rely on null for a property the
        // molecule lacks.
        return ReactorUtil.getMoleculeProperty(m, key);
    }

    @Test
    void productReactionAndFusedOutputWithGeneratedIds() throws Exception {
        // The reaction ID comes from NAME, and reactant and product IDs come from Synthesis Code.
        // A product ID then reads name(reactant IDs):n.
        Consumer<ReactorOptions> ids = o -> {
            o.setReactionIdPropertyName("NAME");
            o.setReactantIdPropertyNames(new String[] {"Synthesis Code"});
            o.setProductIdPropertyNames(new String[] {"Synthesis Code"});
        };
        Molecule bromination = namedReaction("[H:2][c:1]>>[Br:3][c:1]", "bromination");
        String[][] sets = {{"Cc1ccccc1"}, {"c1ccccc1"}};

        List<List<AdvancedReactor.ProductSet>> products = reactWithIds(new ReactorConfig(bromination, options(ids)), sets);
        assertEquals(3, products.get(0).size());
        // The third product of toluene, the para isomer, ends in :3; benzene's only product ends
        // in :1.
        assertEquals("bromination(in1.smiles#1):3", property(products.get(0).get(2).get(0), "Synthesis Code"));
        assertEquals(usmi("Cc1ccc(Br)cc1"), usmi(products.get(0).get(2).get(0)));
        assertEquals("bromination(in1.smiles#2):1", property(products.get(1).get(0).get(0), "Synthesis Code"));

        List<List<AdvancedReactor.ProductSet>> reactions = reactWithIds(new ReactorConfig(bromination,
                options(ids.andThen(o -> o.setResultType(ReactorOptions.ResultType.REACTION)))), sets);
        RxnMolecule rxn = (RxnMolecule) reactions.get(0).get(1).get(0);
        assertEquals(usmi("Cc1ccccc1"), usmi(rxn.getReactants()[0]));
        assertEquals(usmi("Cc1cccc(Br)c1"), usmi(rxn.getProducts()[0]));
        assertEquals("bromination(in1.smiles#1):2", property(rxn, "Synthesis Code"));
        // Benzene still gives a single reaction, because its hydrogens are equivalent.
        assertEquals(1, reactions.get(1).size());

        List<List<AdvancedReactor.ProductSet>> fused = reactWithIds(new ReactorConfig(bromination,
                options(ids.andThen(o -> o.setResultType(ReactorOptions.ResultType.FUSED_REACTION)))), sets);
        // FUSED_REACTION gathers every product of one reactant set into one reaction. Toluene
        // therefore gives one set with three products, and its ID has no trailing index.
        assertEquals(1, fused.get(0).size());
        rxn = (RxnMolecule) fused.get(0).get(0).get(0);
        assertEquals(List.of(usmi("Cc1ccccc1Br", "Cc1cccc(Br)c1", "Cc1ccc(Br)cc1")), products(fused.get(0)));
        assertEquals("bromination(in1.smiles#1)", property(rxn, "Synthesis Code"));
        assertEquals(List.of(usmi("Brc1ccccc1")), products(fused.get(1)));
    }

    static ReactorOptions options(Consumer<ReactorOptions> setup) {
        ReactorOptions options = new ReactorOptions();
        setup.accept(options);
        return options;
    }

    @Test
    void reverseModeTurnsProductsIntoReactants() throws Exception {
        // Reverse mode runs the template from right to left, so bromine is replaced by hydrogen.
        // Each of the two bromines of the dibromotoluene is removed in turn, leaving the other:
        // the ortho and the para bromotoluene.
        ReactorConfig config = config(BROMINATION, o -> o.setReverse(true));
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"Brc1ccccc1"}, new String[] {"Cc1ccc(Br)cc1Br"});
        assertEquals(List.of(usmi("c1ccccc1")), products(results.get(0)));
        assertEquals(List.of(usmi("Cc1ccccc1Br"), usmi("Cc1ccc(Br)cc1")), products(results.get(1)));
    }

    @Test
    void multipleBondBecomesSingleWhereTheOutputSideGivesNoOrder() throws Exception {
        // The triple bond matches [C:1]#[N:2], but the product side writes the bond with no order,
        // so it becomes single and the nitrile gives an amide.
        ReactorConfig config = config("[C:1]#[N:2]>>[C:1](=[O:3])[N:2]", o -> { });
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"CC#N"}, new String[] {"N#Cc1ccccc1"});
        assertEquals(List.of(usmi("CC(N)=O")), products(results.get(0)));
        assertEquals(List.of(usmi("NC(=O)c1ccccc1")), products(results.get(1)));
    }

    @Test
    void productTemplatesThatChangeAromaticity() throws Exception {
        // The diketone and the primary amine close an aromatic pyrrole. The carbonyl oxygens (maps
        // 2 and 6) have no product atoms and are dropped.
        String paalKnorr = "[C:1](=[O:2])[C:3][C:4][C:5](=[O:6]).[N;H2:7]>>[c:1]1:[c:3]:[c:4]:[c:5]:[n:7]:1";
        assertEquals(List.of(usmi("Cc1ccc(C)n1C")), products(reactEach(config(paalKnorr, o -> { }), new String[] {"CC(=O)CCC(C)=O", "NC"}).get(0)));
        // Each case lists template, input and expected product: aromatising a cyclohexadiene,
        // turning benzene into a diene, saturating a ring, and an atom list [C,N] on the output
        // side that keeps the reactant's carbon.
        String[][] cases = {
                {"[C:1]1=[C:2][C:3]=[C:4][C:5][C:6]1>>[c:1]1:[c:2]:[c:3]:[c:4]:[c:5]:[c:6]:1", "C1=CC=CCC1", "c1ccccc1"},
                {"[c:1]1[c:2][c:3][c:4][c:5][c:6]1>>[C:1]1=[C:2][C:3][C:4]=[C:5][C:6]1", "c1ccccc1", "C1=CCC=CC1"},
                {"[c:1]1[c:2][c:3][c:4][c:5][c:6]1>>[C:1]1[C:2][C:3][C:4][C:5][C:6]1", "Cc1ccccc1", "CC1CCCCC1"},
                {"[c:1]1[c:2][c:3][c:4][c:5][c:6]1>>[C,N:1]1[C:2][C:3][C:4][C:5][C:6]1", "c1ccccc1", "C1CCCCC1"},
                // generic output atoms keep the aromatic bond
                {"[c:1]([NH2:2])[c:3]>>[*:1]([NH:2]C(C)=O)[*:3]", "Nc1ccccc1", "CC(=O)Nc1ccccc1"}};
        for (String[] c : cases) {
            // The template is the failure message, so a failing case names itself.
            assertEquals(List.of(usmi(c[2])), products(reactEach(config(c[0], o -> { }), new String[] {c[1]}).get(0)), c[0]);
        }
    }

    @Test
    void newNeighbourTakesTheStereoPlaceOfTheLeavingGroup() throws Exception {
        String suzuki = "[C:1][Br:2].[c:3][B:4]>>[C:1][c:3]";
        // The aryl takes the bromine's place, so the double bond keeps its geometry. Iodide then
        // replaces chloride with the same written parity.
        assertEquals(List.of(usmi("C/C=C/c1ccccc1")), products(reactEach(config(suzuki, o -> { }), new String[] {"C/C=C/Br", "OB(O)c1ccccc1"}).get(0)));
        assertEquals(List.of(usmi("C[C@@H](I)CC")), products(reactEach(config("[C:1][Cl:2]>>[C:1][I:3]", o -> { }), new String[] {"C[C@@H](Cl)CC"}).get(0)));
    }

    @Test
    void newNeighbourTakesTheStereoPlaceOfALeavingImplicitHydrogen() throws Exception {
        // The same centre is written once with an implicit and once with an explicit hydrogen.
        // Index 1 picks the product where the stereocentre's hydrogen was replaced, and the
        // hydroxyl takes that hydrogen's place in both.
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config("[C:1][H:2]>>[C:1]O", o -> { }), new String[] {"C[C@H](F)Cl"}, new String[] {"C[C@]([H])(F)Cl"});
        assertEquals(usmi("C[C@](O)(F)Cl"), products(results.get(0)).get(1));
        assertEquals(usmi("C[C@](O)(F)Cl"), products(results.get(1)).get(1));
    }

    @Test
    void aromaticTautomerTemplatesMoveTheHydrogen() throws Exception {
        String imidazole = "[nH:1]1[c:2][n:3][c:4][c:5]1>>[n:1]1[c:2][nH:3][c:4][c:5]1";
        // The template moves the hydrogen to the other ring nitrogen. The second template turns
        // the ring C=O form into the ring-hydroxyl form.
        assertEquals(List.of(usmi("Cc1cnc[nH]1")), products(reactEach(config(imidazole, o -> { }), new String[] {"Cc1c[nH]cn1"}).get(0)));
        assertEquals(List.of(usmi("Oc1ccccn1")), products(reactEach(config("[nH:1][c:2]=[O:3]>>[n:1][c:2][OH:3]", o -> { }), new String[] {"O=c1cccc[nH]1"}).get(0)));
    }

    @Test
    void ringOfAnAtomThatLosesAHydrogenStaysKekule() throws Exception {
        String bromination = "[cH:1]1[cH:2][cH:3][cH:4][cH:5][c:6]1>>[cH:1]1[cH:2][c:3](Br)[cH:4][cH:5][c:6]1";
        Molecule product = reactEach(config(bromination, o -> { }), new String[] {"Cc1ccccc1"}).get(0).get(0).get(0);
        assertEquals(usmi("Cc1ccc(Br)cc1"), usmi(product));
        // No product bond may have type 4, the type the aromatize standardizer gives below, so the
        // ring stays written with single and double bonds.
        for (int k = 0; k < product.getBondCount(); k++) {
            assertNotEquals(4, product.getBond(k).getType());
        }
    }

    @Test
    void atomsThatStopBeingStereocentresLoseTheirConfiguration() throws Exception {
        List<List<AdvancedReactor.ProductSet>> ketones = reactEach(config("[CH:1][OH:2]>>[C:1]=[O:2]", o -> { }),
                new String[] {"C[C@H](O)CC"}, new String[] {"C[C@@H](O)CC"});
        // Oxidation removes the centre, so both enantiomers give the same ketone without stereo.
        assertEquals(List.of(usmi("CCC(C)=O")), products(ketones.get(0)));
        assertEquals(List.of(usmi("CCC(C)=O")), products(ketones.get(1)));
        // The first product takes the methyl hydrogen and keeps the other centre's configuration.
        // The second takes the hydrogen of the inner carbon, so both centres are lost.
        assertEquals(List.of(usmi("C=C[C@@H](C)CC"), usmi("CC=C(C)CC")),
                products(reactEach(config("[C:1]([H:3])[C:2][Br:4]>>[C:1]=[C:2]", o -> { }), new String[] {"C[C@H](Br)[C@@H](C)CC"}).get(0)));
        // The new methyl makes two of the centre's ligands equal, so it is no longer a
        // stereocentre and its configuration goes.
        assertEquals(List.of(usmi("CCC(C)C")), products(reactEach(config("[C:1][Cl:2]>>[C:1]C", o -> { }), new String[] {"C[C@H](Cl)CC"}).get(0)));
        // stereo of another fragment does not tell the ligands apart
        assertEquals(List.of(usmi("CCC(C)C")), products(reactEach(config("[C:1][Cl:2]>>[C:1]C", o -> { }), new String[] {"C[C@H](Cl)CC.F/C=C/F"}).get(0)));
        // alike ligands that differ in their own stereo keep the centre (pseudo-asymmetric, E and Z)
        assertEquals(List.of(usmi("OC[C@@H](O)[C@@H]([C@@H](O)CO)O")),
                products(reactEach(config("[C:1][Br:2]>>[C:1]O", o -> { }), new String[] {"OC[C@@H](O)[C@H](Br)[C@@H](O)CO"}).get(0)));
        // The centre's two propenyl ligands differ only in double-bond geometry, one E and one Z,
        // so the centre keeps its configuration.
        assertEquals(List.of(usmi("C/C=C/[C@@H](/C=C\\C)O")),
                products(reactEach(config("[C:1][Cl:2]>>[C:1]O", o -> { }), new String[] {"C/C=C/[C@H](Cl)/C=C\\C"}).get(0)));
    }

    @Test
    void newHydrogensWithIsotopeOrChargeOrAloneAreAtoms() throws Exception {
        // The deuterium stays an explicit atom in the product.
        assertEquals(List.of(usmi("CC[2H]")), products(reactEach(config("[C:1][Br:2]>>[C:1][2H]", o -> { }), new String[] {"CCBr"}).get(0)));
        // a lone proton has no unique SMILES
        AdvancedReactor.ProductSet set = reactEach(config("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3].[H+]", o -> { }), new String[] {"CC(=O)O"}).get(0).get(0);
        // The proton is the second product, kept as its own molecule and checked with plain
        // SMILES.
        assertEquals("[H+]", MolExporter.exportToFormat(set.get(1), "smiles").trim());
    }

    @Test
    void groupedComponentsAreOneReactant() throws Exception {
        // The parentheses make both alkene components one reactant, so one molecule with two
        // terminal alkenes supplies both. The ring closes to a cyclopentene and ethylene is
        // released.
        String metathesis = "([C:1]=[CH2:2].[C:3]=[CH2:4])>>[C:1]=[C:3].[C:2]=[C:4]";
        assertEquals(List.of(usmi("C1=CCCC1", "C=C")), products(reactEach(config(metathesis, o -> { }), new String[] {"C=CCCCC=C"}).get(0)));
    }

    @Test
    void componentGroupMatchesWithinOneFragment() throws Exception {
        String lactam = "([C:1](=[O:2])[OH:3].[NH2:4])>>[C:1](=[O:2])[N:4].[OH2:3]";
        // Both grouped components must match in the same fragment. The amino acid closes to the
        // lactam, and the acetic acid fragment, which has no amine, is not in the products.
        assertEquals(List.of(usmi("O=C1CCCN1", "O")), products(reactEach(config(lactam, o -> { }), new String[] {"NCCCC(=O)O.CC(=O)O"}).get(0)));
    }

    @Test
    void templateOfSeveralFragmentsMatchesSeveralFragments() throws Exception {
        // as read from an rxn file: one reactant block holds a salt
        RxnMolecule rxn = new RxnMolecule();
        // Two components are added with 0 and one with 1: two reactants and one product. The first
        // reactant is a salt of two fragments, as a reactant block of an rxn file may be.
        rxn.addComponent(mol("[C:1](=[O:2])[O-:3].[Na+:4]"), 0);
        rxn.addComponent(mol("[Cl:5][C:6]"), 0);
        rxn.addComponent(mol("[C:1](=[O:2])[O:3][C:6]"), 1);
        ReactorConfig config = new ReactorConfig(rxn, new ReactorOptions());
        // The input salt has two fragments like its template, and the sodium, which has no product
        // atom, is dropped.
        assertEquals(List.of(usmi("CC(=O)OC")), products(reactEach(config, new String[] {"CC(=O)[O-].[Na+]", "CCl"}).get(0)));
    }

    @Test
    void stereoWrittenInTheTemplates() throws Exception {
        String lOnly = "[NH2:2][C@@H:1]([CH3:3])[C:4](=[O:5])[OH:6]>>[C:1]([NH:2]C(C)=O)([CH3:3])[C:4](=[O:5])[OH:6]";
        // The template fixes the centre's parity, so only the enantiomer written that way reacts;
        // the other gives no set.
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config(lOnly, o -> { }), new String[] {"N[C@@H](C)C(=O)O"}, new String[] {"N[C@H](C)C(=O)O"});
        assertEquals(List.of(usmi("CC(=O)N[C@@H](C)C(=O)O")), products(results.get(0)));
        assertEquals(List.of(), products(results.get(1)));
        String cis = "[C:1][C:2]#[C:3][C:4]>>[C:1]/[C:2]=[C:3]\\[C:4]";
        // The product side writes a cis double bond, so the alkyne becomes the Z alkene.
        assertEquals(List.of(usmi("C/C=C\\C")), products(reactEach(config(cis, o -> { }), new String[] {"CC#CC"}).get(0)));
    }

    @Test
    void singleModeSkipsReactantsWithSeveralSites() throws Exception {
        // the two hits on dichloromethane are one site; tetrachloroethane has two
        ReactorConfig config = config("[Cl:3][C:1][Cl:4]>>[O:5]=[C:1]", o -> o.setSingle(true));
        // In single mode a reactant with several sites is skipped altogether, not reacted at one
        // of them.
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"ClCCl"}, new String[] {"ClC(Cl)C(Cl)Cl"});
        assertEquals(List.of(usmi("C=O")), products(results.get(0)));
        assertEquals(List.of(), products(results.get(1)));
    }

    @Test
    void extractedProductsAndPieces() throws Exception {
        String amideAndWater = "[C:1](=[O:4])[OH:3].[N;!H0:2]>>[C:1](=[O:4])[N:2].[OH2:3]";
        // One-based indices pick products and their order: 2 then 1 puts water before the amide.
        ReactorConfig config = config(amideAndWater, o -> o.setOneBasedProductIndices(new int[] {2, 1}));
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"CC(=O)O", "NCC"}, new String[] {"OC(=O)CCC(=O)O", "NC"});
        assertEquals(List.of(usmi("O", "CCNC(C)=O")), products(results.get(0)));
        assertEquals(List.of(usmi("O", "CNC(=O)CCC(=O)O")), products(results.get(1)));

        // There are only two products, so index 3 is out of range and reacting fails.
        ReactorConfig outOfRange = config(amideAndWater, o -> o.setOneBasedProductIndices(new int[] {3}));
        assertThrows(ReactionException.class, () -> reactEach(outOfRange, new String[] {"CC(=O)O", "NCC"}));

        // At most two product sets are kept per reactant set, so the para products of toluene and
        // phenol are cut.
        ReactorConfig pieces = config(BROMINATION, o -> o.setMaxNumberOfProductSets(2));
        results = reactEach(pieces, new String[] {"Cc1ccccc1"}, new String[] {"Oc1ccccc1"});
        assertEquals(List.of(usmi("Cc1ccccc1Br"), usmi("Cc1cccc(Br)c1")), products(results.get(0)));
        assertEquals(List.of(usmi("Oc1ccccc1Br"), usmi("Oc1cccc(Br)c1")), products(results.get(1)));
    }

    @Test
    void explicitHydrogenAtomsThatTheTemplateTakesGo() throws Exception {
        // Only the explicit hydrogens the template consumes are removed: one from the CH2 and the
        // hydroxyl's. The remaining hydrogens stay explicit.
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config("[CH2:1][OH:2]>>[CH:1]=[O:2]", o -> { }),
                new String[] {"[H]OC([H])([H])C([H])([H])[H]"});
        assertEquals(List.of(usmi("[H]C(=O)C([H])([H])[H]")), products(results.get(0)));
        results = reactEach(config(AMIDE, o -> { }), new String[] {"CC(=O)O", "[H]N([H])c1ccccc1"});
        // The amine keeps the second of its two explicit hydrogens.
        assertEquals(List.of(usmi("CC(=O)N([H])c1ccccc1")), products(results.get(0)));
    }

    @Test
    void withoutDuplicateFilteringEveryHitGivesASet() throws Exception {
        String[][] sets = {{"Cc1ccccc1"}, {"c1ccccc1"}};
        List<List<AdvancedReactor.ProductSet>> none = reactEach(config(BROMINATION,
                o -> o.setDuplicateFiltering(ReactorOptions.DuplicateFiltering.NONE)), sets);
        // Without filtering, each matching hydrogen gives its own set: toluene has five ring
        // hydrogens and benzene six.
        assertEquals(5, none.get(0).size());
        assertEquals(6, none.get(1).size());
    }

    @Test
    void ratioOneToTwoReactsTheFirstProductAgain() throws Exception {
        // Ratio 1:2 takes two amines per acid, so the first product reacts again and both ends of
        // the diacid become amides. Acetic acid has one site, so only one amide forms.
        ReactorConfig config = config(AMIDE, o -> o.setRatio(new int[] {1, 2}));
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"OC(=O)CCC(=O)O", "NCC"}, new String[] {"CC(=O)O", "NCC"});
        assertEquals(List.of(usmi("CCNC(=O)CCC(=O)NCC")), products(results.get(0)));
        assertEquals(List.of(usmi("CCNC(C)=O")), products(results.get(1)));
    }

    @Test
    void ratioReactsTheFirstProductAgainBeforeExtraction() throws Exception {
        ReactorConfig config = config("[C:1](=[O:4])[OH:3].[N;!H0:2]>>[C:1](=[O:4])[N:2].[OH2:3]", o -> {
            o.setRatio(new int[] {1, 2});
            o.setOneBasedProductIndices(new int[] {2, 1});
        });
        // Extraction picks products only after the second reaction, so the water and the diamide
        // both come from the final step.
        assertEquals(List.of(usmi("O", "CNC(=O)CC(=O)NC")), products(reactEach(config, new String[] {"OC(=O)CC(=O)O", "NC"}).get(0)));
    }

    /**
     * @return the atom maps of the reactants and products of the reaction, each component in
     * atom order
     */
    static String maps(Molecule result) {
        // The cast means only REACTION results may be passed. Each component gives its atom maps
        // in atom order, with 0 for an unmapped atom, e.g. "[0, 1, 2, 0] [3, 0, 0] >> [0, 1, 2, 3,
        // 0, 0]".
        RxnMolecule rxn = (RxnMolecule) result;
        List<String> components = new ArrayList<>();
        for (Molecule m : rxn.getReactants()) {
            components.add(Arrays.toString(m.atoms().stream().mapToInt(MolAtom::getAtomMap).toArray()));
        }
        components.add(">>");
        for (Molecule m : rxn.getProducts()) {
            components.add(Arrays.toString(m.atoms().stream().mapToInt(MolAtom::getAtomMap).toArray()));
        }
        return String.join(" ", components);
    }

    @Test
    void outputReactionMappingStyles() throws Exception {
        String[][] sets = {{"CC(=O)O", "NCC"}, {"CC(=O)O", "NC"}};
        List<String> found = new ArrayList<>();
        for (ReactorOptions.OutputReactionMappingStyle style : List.of(ReactorOptions.OutputReactionMappingStyle.MATCHING,
                ReactorOptions.OutputReactionMappingStyle.CHANGING, ReactorOptions.OutputReactionMappingStyle.COMPLETE)) {
            for (List<AdvancedReactor.ProductSet> productSets : reactEach(config(AMIDE, o -> {
                o.setResultType(ReactorOptions.ResultType.REACTION);
                o.setOutputReactionMappingStyle(style);
            }), sets)) {
                found.add(maps(productSets.get(0).get(0)));
            }
        }
        // Two lines per style, with ethylamine and then methylamine. MATCHING maps the matched
        // atoms that reach the product, and CHANGING only the carbonyl carbon and the nitrogen.
        // COMPLETE maps every atom, numbering the leaving hydroxyl after all product atoms: 7 with
        // ethylamine, 6 with methylamine.
        assertEquals(List.of(
                "[0, 1, 2, 0] [3, 0, 0] >> [0, 1, 2, 3, 0, 0]", "[0, 1, 2, 0] [3, 0] >> [0, 1, 2, 3, 0]",
                "[0, 1, 0, 0] [2, 0, 0] >> [0, 1, 0, 2, 0, 0]", "[0, 1, 0, 0] [2, 0] >> [0, 1, 0, 2, 0]",
                "[1, 2, 3, 7] [4, 5, 6] >> [1, 2, 3, 4, 5, 6]", "[1, 2, 3, 6] [4, 5] >> [1, 2, 3, 4, 5]"), found);
    }

    @Test
    void ratioOutputReactionMapsJoinTheSameAtoms() throws Exception {
        List<String> found = new ArrayList<>();
        for (ReactorOptions.OutputReactionMappingStyle style : List.of(ReactorOptions.OutputReactionMappingStyle.MATCHING,
                ReactorOptions.OutputReactionMappingStyle.CHANGING, ReactorOptions.OutputReactionMappingStyle.COMPLETE)) {
            ReactorConfig config = config(AMIDE, o -> {
                o.setRatio(new int[] {1, 2});
                o.setResultType(ReactorOptions.ResultType.REACTION);
                o.setOutputReactionMappingStyle(style);
            });
            found.add(maps(reactEach(config, new String[] {"OC(=O)CC(=O)O", "NC"}).get(0).get(0).get(0)));
        }
        // The product's nine atoms take 1 to 9, and the second methylamine's atoms (8 and 9)
        // appear only on the product side. In COMPLETE the two leaving hydroxyls get 10 and 11.
        assertEquals(List.of("[0, 1, 2, 0, 3, 4, 0] [5, 0] >> [1, 2, 0, 3, 4, 5, 0, 0, 0]", "[0, 1, 0, 0, 2, 0, 0] [3, 0] >> [1, 0, 0, 2, 0, 3, 0, 0, 0]",
                "[10, 1, 2, 3, 4, 5, 11] [6, 7] >> [1, 2, 3, 4, 5, 6, 7, 8, 9]"), found);

        // the second product set of the ratio run joins its atoms too
        ReactorConfig complete = config(AMIDE, o -> {
            o.setRatio(new int[] {1, 2});
            o.setResultType(ReactorOptions.ResultType.REACTION);
            o.setOutputReactionMappingStyle(ReactorOptions.OutputReactionMappingStyle.COMPLETE);
        });
        List<AdvancedReactor.ProductSet> sets = reactEach(complete, new String[] {"OC(=O)CC(C(=O)O)CC(=O)O", "NC"}).get(0);
        // The triacid set likewise numbers its 14 product atoms first (12 reactant atoms minus two
        // hydroxyls plus two methylamines), then the hydroxyls as 15 and 16.
        assertEquals("[15, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 16] [11, 12] >> [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14]",
                maps(sets.get(1).get(0)));
    }

    /**
     * @return the reacting-centre codes of the bonds of the reactants and products
     */
    static String centres(Molecule result) {
        // Gives the codes of each bond per component, reactants then products, with ">>" between
        // the sides; subList cuts the separator left after the products.
        RxnMolecule rxn = (RxnMolecule) result;
        List<String> components = new ArrayList<>();
        for (Molecule[] side : List.of(rxn.getReactants(), rxn.getProducts())) {
            for (Molecule m : side) {
                int[] codes = new int[m.getBondCount()];
                for (int k = 0; k < codes.length; k++) {
                    codes[k] = m.getBond(k).getReactingCenter();
                }
                components.add(Arrays.toString(codes));
            }
            components.add(">>");
        }
        return String.join(" ", components.subList(0, components.size() - 1));
    }

    @Test
    void reactingCentresAreMarkedOnOutputReactions() throws Exception {
        Consumer<ReactorOptions> marked = o -> {
            o.setResultType(ReactorOptions.ResultType.REACTION);
            o.setReactionCenterMarkEnabled(true);
        };
        List<List<AdvancedReactor.ProductSet>> amides = reactEach(config(AMIDE, marked), new String[] {"CC(=O)O", "NCC"}, new String[] {"CC(=O)O", "NC"});
        // In the acid only the third bond, the C-O bond of the leaving hydroxyl, carries code 4;
        // every other reactant bond stays 0.
        assertEquals("[0, 0, 4] [0, 0] >> [0, 0, 0, 0, 4]", centres(amides.get(0).get(0).get(0)));
        assertEquals("[0, 0, 4] [0] >> [0, 0, 0, 4]", centres(amides.get(1).get(0).get(0)));
        List<List<AdvancedReactor.ProductSet>> reductions = reactEach(config("[C:1]=[O:2]>>[C:1]-[O:2]", marked), new String[] {"CC(C)=O"});
        Molecule rxn = reductions.get(0).get(0).get(0);
        // The C=O bond that becomes single carries 8 on both sides.
        assertEquals("[0, 0, 8] >> [0, 0, 8]", centres(rxn));
        // the rxn file carries the codes in the last field of the bond lines
        assertTrue(MolExporter.exportToFormat(rxn, "rxn").contains("\n  2  4  2  0  0  0  8\n"));
    }

    /**
     * @return the product sets of the acid and amine pairs, each reactant carrying the ID property
     */
    static List<List<AdvancedReactor.ProductSet>> amidesWithIds(ReactorConfig config) throws Exception {
        // Two pairs of acetic acid and ethylamine that differ only in properties. The acid gets ID
        // Ak, LOGP 0.k and a Synthesis Code; the amine gets ID Bk only.
        List<List<AdvancedReactor.ProductSet>> results = new ArrayList<>();
        for (int k = 1; k <= 2; k++) {
            Molecule acid = mol("CC(=O)O");
            acid.setProperty("ID", "A" + k);
            acid.setProperty("LOGP", "0." + k);
            acid.setProperty("Synthesis Code", "acids.smiles#" + k);
            Molecule amine = mol("NCC");
            amine.setProperty("ID", "B" + k);
            results.add(ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(List.of(acid, amine), config), config));
        }
        return results;
    }

    @Test
    void copiedAndPatternGeneratedProperties() throws Exception {
        Molecule amidation = namedReaction("[C:1](=[O:4])[OH:3].[N;!H0:2]>>[C:1](=[O:4])[N:2]", "amidation");
        amidation.setProperty("CLASS", "acylation");
        ReactorConfig config = new ReactorConfig(amidation, options(o -> {
            o.setReactionIdPropertyName("NAME");
            o.setReactantIdPropertyNames(new String[] {"Synthesis Code"});
            o.setProductIdPropertyNames(new String[] {"Synthesis Code"});
            o.setCopyAllReactantProperties(true);
            // Patterns are separated by "..". #{r1.ID} and #{1.ID} read a reactant's property by
            // position, #{Reaction.CLASS} reads the reaction's property, and text without #{} is
            // copied as it is.
            o.setPatternBasedReactantPropertiesToCopy(PatternProperty.parsePatternsOfProperties(
                    "pid=#{r1.ID}+#{r2.ID}..first=#{1.ID}..class=#{Reaction.CLASS}..note=plain text"));
        }));
        List<List<AdvancedReactor.ProductSet>> results = amidesWithIds(config);
        for (int k = 1; k <= 2; k++) {
            Molecule product = results.get(k - 1).get(0).get(0);
            // every reactant property is copied (a later reactant wins), but not over the product ID
            assertEquals("amidation(acids.smiles#" + k + ",):1", property(product, "Synthesis Code"));
            assertEquals("B" + k, property(product, "ID"));
            assertEquals("0." + k, property(product, "LOGP"));
            assertEquals("A" + k + "+B" + k, property(product, "pid"));
            assertEquals("A" + k, property(product, "first"));
            assertEquals("acylation", property(product, "class"));
            assertEquals("plain text", property(product, "note"));
        }

        // Each entry names a zero-based reactant index and a property, with an optional new name.
        // Index 2 has no reactant in this two-reactant template, so ID stays null. Synthesis Code
        // is null without copy-all.
        ReactorConfig listed = config(AMIDE, o -> o.setReactantPropertiesToCopy(List.of(
                new ReactorOptions.ReactantPropertyToCopy(0, "ID", "R1ID"), new ReactorOptions.ReactantPropertyToCopy(0, "LOGP"),
                new ReactorOptions.ReactantPropertyToCopy(1, "ID", "R2ID"), new ReactorOptions.ReactantPropertyToCopy(2, "ID"))));
        Molecule product = amidesWithIds(listed).get(1).get(0).get(0);
        assertEquals("A2 0.2 B2 null null", String.join(" ", property(product, "R1ID"), property(product, "LOGP"),
                property(product, "R2ID"), property(product, "ID"), property(product, "Synthesis Code")));
    }

    @Test
    void unsuccessfulReactionsAreShown() throws Exception {
        ReactorConfig config = config(AMIDE, o -> {
            o.setResultType(ReactorOptions.ResultType.REACTION);
            o.setShowUnsuccessfulReactions(true);
        });
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"CCO", "NCC"}, new String[] {"CC(=O)O", "NCC"});
        // A shown failure is a reaction holding both reactants and no products.
        RxnMolecule failed = (RxnMolecule) results.get(0).get(0).get(0);
        assertEquals(usmi("CCO") + " " + usmi("NCC") + " >> 0", usmi(failed.getReactants()[0]) + " " + usmi(failed.getReactants()[1])
                + " >> " + failed.getProducts().length);
        assertEquals(List.of(usmi("CCNC(C)=O")), products(results.get(1)));
        // in combinatorial mode a reactant without a site is kept
        assertNotNull(ReactorTask.preprocessReactant(0, mol("CCO"), config));
        // Without shown failures, preprocessing returns null for a reactant with no site.
        assertNull(ReactorTask.preprocessReactant(0, mol("CCO"), config(AMIDE, o -> o.setResultType(ReactorOptions.ResultType.REACTION))));
    }

    @Test
    void reactivityAndSelectivityRules() throws Exception {
        // The part after "..r:" is a reactivity rule: reactant atom 2, the nitrogen, must be
        // uncharged, so the ammonium set gives nothing.
        ReactorConfig reactivity = config(AMIDE + "..r:charge(ratom(2))==0", o -> { });
        List<List<AdvancedReactor.ProductSet>> results = reactEach(reactivity, new String[] {"CC(=O)O", "NCC"}, new String[] {"CC(=O)O", "[NH3+]CC"});
        assertEquals(List.of(usmi("CCNC(C)=O")), products(results.get(0)));
        assertEquals(List.of(), products(results.get(1)));

        // the charged nitrogen is preferred; the other site gives a minor product
        String methylation = "[N;!H0:1]>>[N:1]C..s:charge(ratom(1))";
        String[][] sets = {{"NCC[NH3+]"}, {"NCCN"}};
        results = reactEach(config(methylation, o -> { }), sets);
        // By default only the preferred site reacts. The diamine's two nitrogens are alike, so it
        // gives one product.
        assertEquals(List.of(usmi("C[NH2+]CCN")), products(results.get(0)));
        assertEquals(List.of(usmi("CNCCN")), products(results.get(1)));
        // With minor products on, the other site's product follows, flagged
        // CXN_REACTOR_MINOR_PRODUCT = true; the main product has no flag.
        results = reactEach(config(methylation, o -> o.setGenerateMinorProducts(true)), sets);
        assertEquals(List.of(usmi("C[NH2+]CCN"), usmi("CNCC[NH3+]")), products(results.get(0)));
        assertNull(property(results.get(0).get(0).get(0), "CXN_REACTOR_MINOR_PRODUCT"));
        assertEquals("true", property(results.get(0).get(1).get(0), "CXN_REACTOR_MINOR_PRODUCT"));
        // Ignoring tolerance also gives both products but flags neither as minor.
        results = reactEach(config(methylation, o -> o.setIgnoreTolerance(true)), sets);
        assertEquals(List.of(usmi("C[NH2+]CCN"), usmi("CNCC[NH3+]")), products(results.get(0)));
        assertNull(property(results.get(0).get(1).get(0), "CXN_REACTOR_MINOR_PRODUCT"));

        // product atoms are not known while the reactivity is checked
        ReactorConfig early = config(AMIDE + "..r:charge(patom(2))==0", o -> { });
        assertThrows(ReactionException.class, () -> reactEach(early, new String[] {"CC(=O)O", "NCC"}));
        ReactorConfig unknown = config(AMIDE + "..r:mass(ratom(2))==0", o -> { });
        ReactionException e = assertThrows(ReactionException.class, () -> reactEach(unknown, new String[] {"CC(=O)O", "NCC"}));
        // The rule using mass(...) fails with a generic message that does not name the function.
        assertEquals("Error while setting reactivity rule.", e.getMessage());
    }

    @Test
    void standardizerActionIsAppliedToReactants() throws Exception {
        ReactorConfig config = config(BROMINATION, o -> { });
        // The standardizer runs on each reactant before matching, so the product's ring bond has
        // type 4, the type the Kekulé test above rules out.
        config.setStandardizer(new Standardizer("aromatize"));
        List<Molecule> products = ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(List.of(mol("Cc1ccccc1")), config), config).get(0);
        assertEquals(4, products.get(0).getBond(1).getType());
        assertEquals(usmi("Cc1ccccc1Br"), usmi(products.get(0)));
        List<List<AdvancedReactor.ProductSet>> results = reactEach(config, new String[] {"c1cc[nH]c1"});
        // Pyrrole's CH positions are of two kinds, next to and away from the NH, giving two
        // products.
        assertEquals(List.of(usmi("Brc1cc[nH]c1"), usmi("Brc1ccc[nH]1")), products(results.get(0)));

        // the reaction's own standardization; an unknown action is named
        Molecule bromination = namedReaction("[H:2][c:1]>>[Br:3][c:1]", "bromination");
        // Actions in the STANDARDIZATION property are separated by "..". The second is not
        // recognised, and building the config still succeeds; the error comes only when reacting.
        bromination.setProperty("STANDARDIZATION", "aromatize..Neutralize");
        ReactorConfig unknown = new ReactorConfig(bromination, options(o -> { }));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> reactEach(unknown, new String[] {"Cc1ccccc1"}));
        assertTrue(e.getMessage().contains("Neutralize"), e.getMessage());
    }
}
