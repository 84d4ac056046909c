/*
 * Turns a reaction molecule into per-side lookup tables keyed by map number. The constructor
 * unwraps the reaction and rejects one that lacks reactants, products or any atom map. It then
 * walks every template of both sides, giving each atom a map number and storing its TemplateAtom,
 * the per-template map arrays and the template bonds. Query atoms are read by parsing their SMARTS
 * text with CDK and keeping the primitives of the top-level conjunction; plain atoms are read
 * directly. The tables never change after construction, and the reactor reads them through
 * getAtom, getBondOrder, getMaps and convert to translate hits and build products.
 */
package beldetia.reaction;

import beldetia.formats.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A validated reaction: the reactant and product templates with what each map number stands for
 * on each side. Template atoms without a map number get synthetic map numbers above the largest
 * real one, in template atom order (reactants first), so every instance built from the same
 * reaction numbers them alike.
 */
class Reaction {

    /**
     * Side of the reactant templates.
     */
    static final int REACTANT_SIDE = 0;
    /**
     * Side of the product templates.
     */
    static final int PRODUCT_SIDE = 1;

    /**
     * What a template atom says about the atom it stands for. Null (0 for the element) means the
     * template does not say; a generic atom ([*], [#6]) is neither aromatic nor aliphatic.
     */
    record TemplateAtom(MolAtom atom, int element, Integer charge, Integer isotope,
                        Integer hCount, boolean aromatic, boolean aliphatic) {
    }

    /**
     * A bond between two mapped template atoms; order 1, 2, 3, 4 (aromatic) or 0 (not given).
     */
    record TemplateBond(int map1, int map2, int order) {
    }

    private final RxnMolecule reaction;
    /**
     * Templates by side: index REACTANT_SIDE holds the reactants and PRODUCT_SIDE the products,
     * matching the side constants used everywhere else.
     */
    private final Molecule[][] templates;
    /**
     * Map number of each template atom, indexed by side, template and atom index; synthetic
     * numbers are included, so no entry is 0.
     */
    private final int[][][] maps;
    /**
     * Per side, the template atoms by map number; insertion order follows template atom order,
     * which getMaps(side) hands out.
     */
    private final List<Map<Integer, TemplateAtom>> atoms = List.of(new LinkedHashMap<>(), new LinkedHashMap<>());
    /**
     * Per side, every template bond, grouped by template in template order.
     */
    private final List<List<TemplateBond>> bonds = List.of(new ArrayList<>(), new ArrayList<>());
    /**
     * Source of the reaction ID and the per-position tolerances.
     */
    private final ImmutableReaction immutable;

    Reaction(ImmutableReaction immutable) throws ReactionException {
        this.immutable = immutable;
        // A null molecule, or one that is not a reaction, throws here before any table is built.
        reaction = getRxnMolecule(immutable.toMolecule());
        templates = new Molecule[][] {reaction.getReactants(), reaction.getProducts()};
        if (templates[REACTANT_SIDE].length == 0) {
            throw new ReactionException("The reaction has no reactants.");
        }
        if (templates[PRODUCT_SIDE].length == 0) {
            throw new ReactionException("The reaction has no products.");
        }
        // Largest real map number over both sides; synthetic numbers start right above it.
        int max = 0;
        for (Molecule[] side : templates) {
            for (Molecule template : side) {
                for (MolAtom a : template.atoms()) {
                    max = Math.max(max, a.getAtomMap());
                }
            }
        }
        // Only a positive map number raises max from 0, so a reaction without a real map number is
        // rejected before any synthetic number is handed out.
        if (max == 0) {
            throw new ReactionException("The reaction has no atom maps.");
        }
        maps = new int[2][][];
        for (int side = 0; side < 2; side++) {
            maps[side] = new int[templates[side].length][];
            for (int c = 0; c < templates[side].length; c++) {
                Molecule template = templates[side][c];
                maps[side][c] = new int[template.getAtomCount()];
                for (int q = 0; q < template.getAtomCount(); q++) {
                    MolAtom a = template.getAtom(q);
                    // One counter serves both sides, so an unmapped product atom never shares a
                    // number with an unmapped reactant atom: with real maps 1 to 3, the first
                    // unmapped reactant atom gets 4 and the next unmapped atom, on either side,
                    // gets 5.
                    int map = a.getAtomMap() != 0 ? a.getAtomMap() : ++max;
                    maps[side][c][q] = map;
                    // put returns the entry it replaced, so a second atom with the same map on one
                    // side is rejected; the same number on both sides is what pairs a reactant
                    // atom with a product atom.
                    if (atoms.get(side).put(map, templateAtom(a)) != null) {
                        throw new ReactionException("Map number " + map + " occurs more than once on the "
                                + (side == REACTANT_SIDE ? "reactant" : "product") + " side.");
                    }
                }
                for (int k = 0; k < template.getBondCount(); k++) {
                    MolBond b = template.getBond(k);
                    int type = b.getType();
                    // Bond ends are stored as map numbers found through the atoms' indices in
                    // their template; a type above 4 becomes 0, an order the template does not
                    // give.
                    bonds.get(side).add(new TemplateBond(maps[side][c][template.indexOf(b.getAtom1())],
                            maps[side][c][template.indexOf(b.getAtom2())], type <= 4 ? type : 0));
                }
            }
        }
    }

    private static TemplateAtom templateAtom(MolAtom a) {
        boolean aromatic = ReactionPerformer.isAromatic(a);
        int atno = a.getAtno();
        // Without a query string the atom states element, charge and isotope as drawn and never a
        // hydrogen count; it is aliphatic exactly when it has no aromatic bond. An atomic number
        // above 118 counts as no element.
        if (a.getQueryString() == null) {
            return new TemplateAtom(a, atno <= 118 ? atno : 0, a.getCharge(), a.getMassno(), null, aromatic, !aromatic);
        }
        QueryAtomContainer q = new QueryAtomContainer(CdkConverter.BUILDER);
        // One slot per expression type; collect fills the slots, and a later primitive of the same
        // type overwrites an earlier one.
        Expr[] found = new Expr[Expr.Type.values().length];
        // If the text does not parse or describes more than one atom, every slot stays empty and
        // only the bond-based aromaticity remains.
        if (Smarts.parse(q, a.getQueryString()) && q.getAtomCount() == 1) {
            collect(((QueryAtom) AtomRef.deref(q.getAtom(0))).getExpression(), found);
        }
        // A plain element primitive wins over an aliphatic one, which wins over an aromatic one.
        Expr element = found[Expr.Type.ELEMENT.ordinal()] != null ? found[Expr.Type.ELEMENT.ordinal()]
                : found[Expr.Type.ALIPHATIC_ELEMENT.ordinal()] != null ? found[Expr.Type.ALIPHATIC_ELEMENT.ordinal()]
                : found[Expr.Type.AROMATIC_ELEMENT.ordinal()];
        // Aromaticity from the atom's bonds is kept and widened by aromatic primitives;
        // aliphaticity below comes only from primitives, so a query with neither is generic.
        aromatic |= found[Expr.Type.AROMATIC_ELEMENT.ordinal()] != null || found[Expr.Type.IS_AROMATIC.ordinal()] != null;
        return new TemplateAtom(a, element != null ? element.value() : 0,
                value(found[Expr.Type.FORMAL_CHARGE.ordinal()]), value(found[Expr.Type.ISOTOPE.ordinal()]),
                value(found[Expr.Type.TOTAL_H_COUNT.ordinal()]), aromatic,
                found[Expr.Type.ALIPHATIC_ELEMENT.ordinal()] != null || found[Expr.Type.IS_ALIPHATIC.ordinal()] != null);
    }

    /**
     * Collects the primitives that the atom expression requires (its top-level conjunction).
     */
    private static void collect(Expr e, Expr[] found) {
        // Only AND is split; any other operator, such as NOT or an OR of mixed alternatives, is
        // filed whole under its own type, a slot that templateAtom does not read.
        if (e.type() == Expr.Type.AND) {
            collect(e.left(), found);
            collect(e.right(), found);
        } else if (e.type() == Expr.Type.OR && aliphatic(e)) {
            found[Expr.Type.IS_ALIPHATIC.ordinal()] = e;
        } else {
            found[e.type().ordinal()] = e;
        }
    }

    /**
     * Returns whether every alternative of the expression is an aliphatic element ([C,N]).
     */
    private static boolean aliphatic(Expr e) {
        return e.type() == Expr.Type.OR ? aliphatic(e.left()) && aliphatic(e.right()) : e.type() == Expr.Type.ALIPHATIC_ELEMENT;
    }

    /**
     * The primitive's number, or null when the template does not state it.
     */
    private static Integer value(Expr e) {
        return e != null ? e.value() : null;
    }

    String getID() {
        return immutable.reactionId();
    }

    RxnMolecule getReaction() {
        return reaction;
    }

    Molecule getReactant(int i) {
        return templates[REACTANT_SIDE][i];
    }

    Molecule getProduct(int i) {
        return templates[PRODUCT_SIDE][i];
    }

    int getReactantCount() {
        return templates[REACTANT_SIDE].length;
    }

    int getProductCount() {
        return templates[PRODUCT_SIDE].length;
    }

    /**
     * Tolerance of a reactant position; the performer compares selectivity values against it to
     * find minor combinations.
     */
    double getTolerance(int position) {
        return immutable.tolerance(position);
    }

    /**
     * Returns the template atom with the given map number on the side.
     *
     * @return what the template atom with this map number says on the side, or null if the side
     * has no such atom
     */
    TemplateAtom getAtom(int side, int map) {
        return atoms.get(side).get(map);
    }

    /**
     * Returns the map numbers of the side.
     *
     * @return the map numbers of the side in template atom order
     */
    List<Integer> getMaps(int side) {
        // Copied, so callers cannot change the table.
        return List.copyOf(atoms.get(side).keySet());
    }

    /**
     * Returns the map numbers of one template.
     *
     * @return the map numbers of one template in atom order
     */
    int[] getMaps(int side, int template) {
        return maps[side][template].clone();
    }

    List<TemplateBond> getBonds(int side) {
        return Collections.unmodifiableList(bonds.get(side));
    }

    /**
     * Returns the order of the bond between two mapped atoms on the side.
     *
     * @return the order of the bond between the two mapped atoms on the side (0 = not given), or
     * -1 if they are not bonded there
     */
    int getBondOrder(int side, int map1, int map2) {
        // Scans the side's bonds in both directions, so the order of the two map numbers does not
        // matter: a bond stored as (2, 1) with order 2 gives 2 for (1, 2), and an unbonded pair
        // gives -1 rather than 0.
        for (TemplateBond b : bonds.get(side)) {
            if (b.map1() == map1 && b.map2() == map2 || b.map1() == map2 && b.map2() == map1) {
                return b.order();
            }
        }
        return -1;
    }

    /**
     * Turns a substructure hit of a template into map numbers and target atoms.
     *
     * @param singleHit target atom index per template atom; -k (or Integer.MIN_VALUE for k = 0)
     * stands for an implicit hydrogen of target atom k
     * @param templateIndex the template
     * @param reverse true if the template is a product template
     * @return the hit data in template atom order
     */
    HitData convert(int[] singleHit, int templateIndex, boolean reverse) {
        // Template atom q pairs its map number with entry q of the hit; negative implicit-hydrogen
        // entries pass through unchanged, and the hit needs at least as many entries as the
        // template has atoms.
        int[] templateMaps = maps[reverse ? PRODUCT_SIDE : REACTANT_SIDE][templateIndex];
        List<HitData.Map2Atom> list = new ArrayList<>(templateMaps.length);
        for (int q = 0; q < templateMaps.length; q++) {
            list.add(new HitData.Map2Atom(templateMaps[q], singleHit[q]));
        }
        return new HitData(list);
    }

    /**
     * Parses colon-separated tolerances.
     *
     * @param tolerances colon-separated numbers, e.g. "1.2:1.0"
     * @return the numbers, or null for a null or blank text
     * @throws IllegalArgumentException if a part is not a number
     */
    static double[] parseTolerances(String tolerances) {
        if (tolerances == null || tolerances.isBlank()) {
            return null;
        }
        // Each part is trimmed before parsing; an empty inner part as in "1.2::1.0" throws
        // NumberFormatException, while "1.2:" yields just [1.2] because split drops trailing empty
        // strings.
        return Arrays.stream(tolerances.split(":")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
    }

    static RxnMolecule getRxnMolecule(Molecule mol) throws ReactionException {
        // A null molecule and one for which RxnMolecule.getReaction returns null end in the same
        // exception.
        RxnMolecule rxn = mol == null ? null : RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new ReactionException("The molecule is not a reaction.");
        }
        return rxn;
    }
}
