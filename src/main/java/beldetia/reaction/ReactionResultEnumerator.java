package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Map;

/**
 * Enumerates the results of one reactant set: product lists, or one-element lists holding a
 * reaction, depending on the result type.
 */
interface ReactionResultEnumerator {

    /**
     * Returns the next result.
     *
     * @return the next result, or null when there are no more
     * @throws ReactionException if reacting fails
     */
    List<Molecule> react() throws ReactionException;

    /**
     * Returns the origins of the atoms of the latest result.
     *
     * @return the origins of the atoms of the result returned by the latest {@link #react()} call
     * only (product atom to reactant atom); empty before the first call
     */
    Map<MolAtom, AtomIdentifier> getReactionMap();

    /**
     * Returns a copy of this enumerator over other reactants.
     *
     * @param reactants other reactants
     * @return a new enumerator with the same configuration over the given reactants
     * @throws ReactionException if the reactants do not fit the reaction
     */
    ReactionResultEnumerator createCopyWithReactants(List<Reactant> reactants) throws ReactionException;
}
