/*
 * Finds every hit of the reactant pattern and, unless options turn it off, drops hits that mark
 * the same atoms. Each hit is wrapped in EqualableHitData, which marks the matched atoms of a
 * clone of the reactant as pseudo atoms. Two hits are then equal when their marked molecules are
 * equal under EqualableMolecule and their out-of-range pairs match. Any exception during filtering
 * is logged and the unfiltered list is returned.
 */
package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds reactants in a given molecule. Result of a reactant search is the
 * list of <code>HitData</code>.
 */
final class ReactantPreprocessor {

    private static final System.Logger
            logger = System.getLogger(ReactantPreprocessor.class.getName());

    /**
     * The alias carries both the map and the original atomic number, so atoms marked with
     * different maps or from different elements stay distinct.
     */
    private static final String PSEUDO_ATOM_PREFIX_TEMPLATE =
            "reactor-hit-atom-placeholder-%d-with-atno-%d";

    private final int index;
    private final Molecule reactant;
    private final ReactorConfig config;

    ReactantPreprocessor(int index, Molecule reactant, ReactorConfig config) {
        this.index = index;
        this.reactant = reactant;
        this.config = config;
    }

    /**
     * Finds the reactant in the reactant molecule.
     * @return List of found hits.
     * @throws ReactionException In case of problems with the processing.
     */
    List<HitData> run() throws ReactionException {
        List<HitData> hitData =
                ReactantSearcher.findAll(index, reactant, config);
        // a single hit needs no duplicate filtering
        if (hitData.size() > 1
                && config.getOptions().getDuplicateFiltering()
                        != ReactorOptions.DuplicateFiltering.NONE
                && !config.getOptions().isSingle()) {
            // filter duplicates
            try {
                // On this ordered stream, distinct keeps the first hit of each equal group, so the
                // surviving hits keep their original order.
                return hitData.stream().map(hd ->
                        new EqualableHitData(reactant, hd))
                    .distinct().map(eq -> eq.hitData)
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // Control falls through to return the full, unfiltered list.
                logger.log(System.Logger.Level.WARNING, e.getMessage(), e);
            }
        }
        return hitData;
    }

    /**
     * Identifies <code>HitData</code> as equals if the reactant copy replacing
     * the matched atoms with a pseudo-atom is the same molecule.
     */
    private static final class EqualableHitData {

        final HitData hitData;
        final EqualableMolecule markedMolecule;
        /**
         * Stays null when no pair points past the atom count; Objects.equals and Objects.hash
         * treat two nulls as equal.
         */
        final Set<HitData.Map2Atom> specialHits;

        EqualableHitData(Molecule reactant, HitData hitData) {
            this.hitData = hitData;
            Molecule mol = reactant.clone();
            Set<HitData.Map2Atom> specialHits = null;
            for (int i = 0; i < hitData.size(); i++) {
                int atomIndex = hitData.getAtomIndex(i);
                int map = hitData.getMap(i);
                // A negative index is read as a hydrogen on atom -atomIndex; Integer.MIN_VALUE
                // stands for atom 0, since -0 cannot be negative.
                if (atomIndex < 0) {
                    int trueIndex = (atomIndex == Integer.MIN_VALUE) ? 0 : -atomIndex;
                    // Such an index has no atom in the clone to mark, so the pair itself takes
                    // part in the comparison instead.
                    if (trueIndex >= reactant.getAtomCount()) {
                        if (specialHits == null) {
                            specialHits = new HashSet<>();
                        }
                        specialHits.add(hitData.get(i));
                    }
                    else {
                        addHydrogen(mol, mol.getAtom(trueIndex), map);
                    }
                } else {
                    replaceWithPseudoAtom(mol.getAtom(atomIndex), map);
                }
            }
            markedMolecule = new EqualableMolecule(mol);
            this.specialHits = specialHits;
        }

        private static void addHydrogen(Molecule mol, MolAtom atom, int map) {
            // The implicit hydrogen is made explicit so it can carry the mark, and the implicit
            // count drops by one so the atom's total hydrogen count stays the same.
            int hcount = atom.getImplicitHcount();
            MolAtom hydrogen = new MolAtom(1);
            mol.add(hydrogen);
            mol.add(new MolBond(atom, hydrogen));
            atom.setImplicitHcount(hcount - 1);
            replaceWithPseudoAtom(hydrogen, map);
        }

        private static void replaceWithPseudoAtom(MolAtom atom, int map) {
            atom.setAliasstr(String.format(
                    ReactantPreprocessor.PSEUDO_ATOM_PREFIX_TEMPLATE,
                    map,
                    atom.getAtno()));
            // pseudo atom number
            atom.setAtno(136);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EqualableHitData that = (EqualableHitData) o;
            return Objects.equals(markedMolecule, that.markedMolecule) &&
                    Objects.equals(specialHits, that.specialHits);
        }

        @Override
        public int hashCode() {
            return Objects.hash(markedMolecule, specialHits);
        }
    }
}
