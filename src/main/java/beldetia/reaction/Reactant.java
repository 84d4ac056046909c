package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Represents a reactant molecule for reactor tasks.
 */
abstract class Reactant implements ReactionUtil.MoleculeWrapper {

    /**
     * Returns with the original input molecule.
     *
     * @return The original molecule.
     */
    Molecule originalMolecule() {
        return originalMolecule;
    }

    /**
     * Returns with the standardized molecule to search reactant molecules in.
     *
     * @return The standardized molecule.
     */
    @Override
    public Molecule molecule() {
        return molecule;
    }

    /**
     * Returns with the reactant match parameters for the given hit index or
     * null if the hit index does not exist.
     * <p/>
     * With the on-demand use, if a hit does not exist an new search is done.
     *
     * @param hitIndex The index of the hit.
     * @return The reactant match parameters or null.
     * @throws ReactionException Forwarded from the search.
     */
    abstract HitData getHitDataOrNull(int hitIndex) throws ReactionException;

    private final Molecule originalMolecule;
    private final Molecule molecule;

    Reactant(Molecule originalMolecule, Molecule standardizedMolecule) {
        this.originalMolecule = originalMolecule;
        this.molecule = standardizedMolecule;
    }

    /** Threadsafe instance for providing {@link Reactant}s. */
    static final class ThreadsafeReactant {

        private final Molecule originalMolecule;
        private final Molecule molecule;
        private final List<HitData> hitData;

        ThreadsafeReactant(
                Molecule originalMolecule,
                Molecule standardizedMolecule,
                List<HitData> hitData) {

            this.originalMolecule = originalMolecule;
            // Cloned here and again for every created Reactant, so each Reactant owns a separate
            // molecule. createReactant is synchronized because all calls clone this one shared
            // copy.
            this.molecule = standardizedMolecule.clone();
            // The list is unmodifiable and holds immutable HitData, so all created Reactants share
            // it.
            this.hitData = List.copyOf(hitData);
        }

        synchronized Reactant createReactant() {
            return new PreprocessedReactant(
                    originalMolecule,
                    molecule.clone(),
                    hitData);
        }
    }

    /** A <code>Reactant</code> with reactant match parameters. */
    private static class PreprocessedReactant extends Reactant {

        private final List<HitData> hitDataList;

        PreprocessedReactant(
                Molecule originalMolecule,
                Molecule standardizedMolecule,
                List<HitData> hitDataList) {

            super(originalMolecule, standardizedMolecule);
            this.hitDataList = hitDataList;
        }

        @Override
        HitData getHitDataOrNull(int hitIndex) {
            // An index past the last hit yields null rather than an exception.
            return hitIndex < hitDataList.size() ? hitDataList.get(hitIndex) : null;
        }
    }

    /** A <code>Reactant</code> where reactant matches are generated on request. */
    static class OnDemandReactant extends Reactant {

        /**
         * Mutable search state with no synchronization, so concurrent calls are not coordinated.
         */
        private final List<HitData> hitDataList;
        private final int index;
        private boolean complete;
        private ReactorConfig config;
        private ReactantSearcher searcher;

        OnDemandReactant(int index, Molecule molecule, ReactorConfig config) {
            // The input stays as the original molecule. Standardization is applied to the clone
            // returned by molecule().
            super(molecule, molecule.clone());
            ReactorTask.standardizeReactant(index, molecule(), config);
            this.hitDataList = new ArrayList<>();
            this.config = config;
            this.index = index;
        }

        static List<Reactant> wrapAll(List<Molecule> reactants,
                ReactorConfig config) {
            return IntStream.range(0, reactants.size())
                    .mapToObj(i -> new OnDemandReactant(i, reactants.get(i),
                            config)).collect(Collectors.toList());
        }

        @Override
        HitData getHitDataOrNull(int hitIndex) throws ReactionException {
            // A cache miss computes only the hit after the last cached one, not the hit at
            // hitIndex. Indices must therefore be requested in increasing order without gaps.
            return (hitIndex < hitDataList.size()) ? hitDataList.get(hitIndex)
                    : computeNext();
        }

        private HitData computeNext() throws ReactionException {
            // Once the search is exhausted, no new searcher is created and every later miss
            // returns null.
            if (complete) {
                return null;
            }
            if (searcher == null) {
                searcher = new ReactantSearcher(index, molecule(), config);
                config = null; // Release only if searchers are created
            }
            HitData hit = searcher.nextHit();
            if (hit != null) {
                hitDataList.add(hit);
            }
            else {
                complete = true;
                searcher = null; // Release when not needed anymore
            }
            return hit;
        }
    }
}
