/*
 * Post-processes an output reaction with a reaction map from product atoms to the AtomIdentifier
 * of the reactant atom each comes from. partner resolves a product atom to its reactant atom in
 * the given array, and both mapReaction (atom map numbers) and markReactionCenter (reacting-centre
 * codes on bonds) go through it, so they agree on which atoms correspond. mapReaction clears and
 * rewrites all map numbers, while markReactionCenter only adds codes and never clears earlier
 * ones. getMoleculeProperty is a separate property lookup that falls back to ignoring case.
 */
package beldetia.reaction;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the reactor for molecule properties and for the atom maps and reacting centres of
 * output reactions.
 */
public final class ReactorUtil {

    /**
     * Reacting-centre code of a bond that is made or broken.
     */
    private static final int BOND_MADE_OR_BROKEN = 4;
    /**
     * Reacting-centre code of a bond whose order changes.
     */
    private static final int BOND_ORDER_CHANGED = 8;

    private ReactorUtil() {
    }

    /**
     * Returns a property of the molecule.
     *
     * @return the property as text, looked up exactly and then ignoring case; null for a null
     * molecule or a missing property
     */
    public static String getMoleculeProperty(Molecule mol, String key) {
        // The exact key is tried first; the case-insensitive scan runs only on a miss, and when
        // several keys differ only in case the first one in key order wins.
        String value = MPropHandler.getPropertyString(mol, key);
        if (value == null && mol != null) {
            for (String k : mol.properties().getKeys()) {
                if (k.equalsIgnoreCase(key)) {
                    return MPropHandler.getPropertyString(mol, k);
                }
            }
        }
        return value;
    }

    /**
     * Numbers the atoms of an output reaction: a product atom and the reactant atom it comes from
     * get the same map number.
     *
     * @param reactionMap product atom to the reactant atom it comes from
     * @param reactants the reactants of the reaction
     * @param products the products of the reaction
     * @param style which atoms get numbers
     */
    static void mapReaction(Map<MolAtom, AtomIdentifier> reactionMap, Molecule[] reactants, Molecule[] products,
                            ReactorOptions.OutputReactionMappingStyle style) {
        // All map numbers are cleared first, so atoms the style leaves out end at 0 and numbers
        // from an earlier call do not linger.
        for (Molecule mol : reactants) {
            mol.atoms().forEach(a -> a.setAtomMap(0));
        }
        for (Molecule mol : products) {
            mol.atoms().forEach(a -> a.setAtomMap(0));
        }
        // Numbers are handed out from 1 in product order, then atom order; a numbered product atom
        // and its reactant partner share one number.
        int next = 1;
        for (Molecule product : products) {
            for (MolAtom p : product.atoms()) {
                AtomIdentifier id = reactionMap.get(p);
                MolAtom r = partner(reactionMap, reactants, p);
                // a reactant atom that reacts again (reactant ratio) joins its first product atom
                r = r != null && r.getAtomMap() == 0 ? r : null;
                // COMPLETE numbers every product atom, even new ones without a partner; MATCHING
                // only those with a partner whose schema map number is nonzero (a non-null partner
                // implies a non-null id here); CHANGING only those with a partner that isChanging
                // finds different; any other style numbers nothing.
                boolean numbered = switch (style) {
                    case COMPLETE -> true;
                    case MATCHING -> r != null && id.getReactionSchemaMap() != 0;
                    case CHANGING -> r != null && isChanging(reactionMap, reactants, p, r);
                    default -> false;
                };
                if (numbered) {
                    p.setAtomMap(next);
                    if (r != null) {
                        r.setAtomMap(next);
                    }
                    next++;
                }
            }
        }
        // Under COMPLETE, reactant atoms still at 0 (those reaching no product) get the following
        // numbers. Example: p1 from r1 and a new p2 give p1 = r1 = 1 and p2 = 2, then an unused
        // reactant atom r2 gets 3.
        if (style == ReactorOptions.OutputReactionMappingStyle.COMPLETE) {
            for (Molecule reactant : reactants) {
                for (MolAtom r : reactant.atoms()) {
                    if (r.getAtomMap() == 0) {
                        r.setAtomMap(next++);
                    }
                }
            }
        }
    }

    /**
     * Marks the bonds of the reaction that are made or broken (4) or change their order (8).
     *
     * @param reactionMap product atom to the reactant atom it comes from
     * @param rxn the output reaction
     */
    static void markReactionCenter(Map<MolAtom, AtomIdentifier> reactionMap, RxnMolecule rxn) {
        Molecule[] reactants = rxn.getReactants();
        // Keys are compared by reference, so distinct atoms are never merged; if one reactant atom
        // feeds several product atoms, the last one put is kept.
        Map<MolAtom, MolAtom> productOf = new IdentityHashMap<>();
        for (Molecule product : rxn.getProducts()) {
            for (MolAtom p : product.atoms()) {
                MolAtom r = partner(reactionMap, reactants, p);
                if (r != null) {
                    productOf.put(r, p);
                }
            }
        }
        for (Molecule product : rxn.getProducts()) {
            for (int i = 0; i < product.getBondCount(); i++) {
                MolBond b = product.getBond(i);
                // A product bond is made (4) when either end has no reactant atom or the two
                // reactant atoms are not bonded; a changed bond type marks both the product and
                // the reactant bond with 8; an unchanged type leaves both unmarked.
                MolAtom r1 = partner(reactionMap, reactants, b.getAtom1());
                MolAtom r2 = partner(reactionMap, reactants, b.getAtom2());
                MolBond rb = r1 != null && r2 != null ? r1.getBondTo(r2) : null;
                if (rb == null) {
                    b.setReactingCenter(BOND_MADE_OR_BROKEN);
                } else if (rb.getType() != b.getType()) {
                    b.setReactingCenter(BOND_ORDER_CHANGED);
                    rb.setReactingCenter(BOND_ORDER_CHANGED);
                }
            }
        }
        for (Molecule reactant : reactants) {
            for (int i = 0; i < reactant.getBondCount(); i++) {
                MolBond b = reactant.getBond(i);
                MolAtom p1 = productOf.get(b.getAtom1());
                MolAtom p2 = productOf.get(b.getAtom2());
                // A reactant bond is broken (4) when at least one end reaches a product and either
                // the other end does not or the two product atoms are not bonded. Example: r1 to
                // p1 and r2 to p2 with no p1-p2 bond marks r1-r2. Bonds with neither end in a
                // product stay unmarked.
                if ((p1 != null || p2 != null) && (p1 == null || p2 == null || p1.getBondTo(p2) == null)) {
                    b.setReactingCenter(BOND_MADE_OR_BROKEN);
                }
            }
        }
    }

    /**
     * Returns the reactant atom that a product atom comes from.
     *
     * @return the reactant atom that the product atom comes from, or null (new atoms, explicit
     * hydrogens made from implicit ones)
     */
    private static MolAtom partner(Map<MolAtom, AtomIdentifier> reactionMap, Molecule[] reactants, MolAtom p) {
        AtomIdentifier id = reactionMap.get(p);
        // Identifiers pointing past the reactant array or past a reactant's atoms give null rather
        // than an exception, so such atoms count as having no partner.
        if (id == null || id.isOrphanAtom() || id.getMoleculeIndex() >= reactants.length
                || id.getAtomIndex() >= reactants[id.getMoleculeIndex()].getAtomCount()) {
            return null;
        }
        return id.getAtom(reactants);
    }

    /**
     * Returns whether the product atom differs from its reactant atom.
     *
     * @return true if the element, charge, hydrogen count or neighbours (with bond orders) of the
     * product atom differ from those of the reactant atom
     */
    private static boolean isChanging(Map<MolAtom, AtomIdentifier> reactionMap, Molecule[] reactants, MolAtom p, MolAtom r) {
        // Cheap checks come first; the neighbour comparison below runs only when element, charge,
        // implicit hydrogens and bond count all agree.
        if (p.getAtno() != r.getAtno() || p.getCharge() != r.getCharge()
                || p.getImplicitHcount() != r.getImplicitHcount() || p.getBondCount() != r.getBondCount()) {
            return true;
        }
        // Reactant neighbours are stored as (atom, bond type) pairs; each product neighbour is
        // translated through partner and must appear with the same type. Example: reactant C=O
        // (type 2) and product C-O (type 1) give the pair (O, 1), which is missing, so the atom is
        // changing. A product neighbour without a partner gives a null key that is never in the
        // set.
        Set<Map.Entry<MolAtom, Integer>> neighbours = new HashSet<>();
        for (int i = 0; i < r.getBondCount(); i++) {
            MolBond b = r.getBond(i);
            neighbours.add(new AbstractMap.SimpleEntry<>(b.getOtherAtom(r), b.getType()));
        }
        for (int i = 0; i < p.getBondCount(); i++) {
            MolBond b = p.getBond(i);
            if (!neighbours.contains(new AbstractMap.SimpleEntry<>(partner(reactionMap, reactants, b.getOtherAtom(p)), b.getType()))) {
                return true;
            }
        }
        return false;
    }
}
