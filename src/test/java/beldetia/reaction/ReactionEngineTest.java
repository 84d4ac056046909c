package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.CdkConverter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * The reaction engine behind the licence check, started as the reactors start it: a
 * {@link ReactorConfig} and {@link ReactorTask} per reactant set. Products are compared by unique
 * SMILES.
 */
class ReactionEngineTest {

    static final String BROMINATION = "[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))";
    static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));
    static final String AMIDE = "[C:1](=[O:4])[OH:3].[N;!H0:2]>>[C:1](=[O:4])[N:2]";

    static Molecule mol(String smiles) throws IOException {
        return MolImporter.importMol(smiles);
    }

    /**
     * @return the unique SMILES of the structure with aromatic rings written as such (the Kekulé
     * forms of one structure differ)
     */
    static String usmi(Molecule mol) throws CDKException {
        IAtomContainer c = CdkConverter.toCdk(mol, false);
        Kekulization.kekulize(c);
        AROMATICITY.apply(c);
        return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(c);
    }

    /**
     * @return the unique SMILES of each structure, a list of them joined by " + "
     */
    static String usmi(String... smiles) throws IOException, CDKException {
        List<String> list = new ArrayList<>();
        for (String s : smiles) {
            list.add(usmi(mol(s)));
        }
        return String.join(" + ", list);
    }

    static ReactorConfig config(String reaction, Consumer<ReactorOptions> setup) throws ReactionException {
        ReactorOptions options = new ReactorOptions();
        setup.accept(options);
        ReactorConfig config = new ReactorConfig(options);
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
            results.add(ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(mols, config), config));
        }
        return results;
    }

    /**
     * @return the product sets as unique SMILES (products of a set joined by " + "; the
     * products of a reaction result)
     */
    static List<String> products(List<AdvancedReactor.ProductSet> sets) throws CDKException {
        List<String> list = new ArrayList<>();
        for (AdvancedReactor.ProductSet set : sets) {
            List<String> products = new ArrayList<>();
            for (Molecule m : set) {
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
        assertEquals(List.of(), products(results.get(2)));
    }
}
