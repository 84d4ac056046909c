/*
 * Resolves the ratom(n) and patom(n) calls of compiled rules. Each call looks the map number up in
 * its own map, and a missing entry or an absent product map becomes a JepException rather than a
 * null result.
 */
package beldetia.jep.context;

import beldetia.jep.JepException;
import beldetia.struc.MolAtom;

import java.util.Map;

/**
 * The atoms of one reactant combination that rules refer to by template map number.
 * Part of the plain stand-in of reaction rule expressions (see
 * {@link beldetia.jep.ImmutableEvaluator}).
 */
public class ReactionContext {

    private final Map<Integer, MolAtom> reactantAtoms;
    private final Map<Integer, MolAtom> productAtoms;

    /**
     * Creates the context that {@code ratom(n)} and {@code patom(n)} look atoms up in.
     *
     * @param reactantAtoms the input-side atoms matched by the template atoms, by map number
     * @param productAtoms the output-side product atoms by map number, or null before the
     *                     products are built
     */
    public ReactionContext(Map<Integer, MolAtom> reactantAtoms, Map<Integer, MolAtom> productAtoms) {
        // The maps are kept by reference, so later changes to them are seen by later evaluations.
        this.reactantAtoms = reactantAtoms;
        this.productAtoms = productAtoms;
    }

    /**
     * Returns the reactant atom matched by the template atom with map number n.
     */
    public MolAtom ratom(int n) throws JepException {
        return atom(reactantAtoms, "ratom", n);
    }

    /**
     * Returns the product atom that carries template map number n.
     */
    public MolAtom patom(int n) throws JepException {
        // A null product map is allowed: rules using patom() then fail during evaluation, while
        // ratom() keeps working.
        if (productAtoms == null) {
            throw new JepException("patom(" + n + ") is not available before the products are built");
        }
        return atom(productAtoms, "patom", n);
    }

    private static MolAtom atom(Map<Integer, MolAtom> atoms, String function, int n) throws JepException {
        MolAtom atom = atoms.get(n);
        // A map number with no atom fails with the function name in the message; for example,
        // ratom(7) fails when only 1 to 4 are mapped.
        if (atom == null) {
            throw new JepException(function + "(" + n + "): no atom with this map number");
        }
        return atom;
    }
}
