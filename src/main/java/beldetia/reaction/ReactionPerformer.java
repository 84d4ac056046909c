/*
 * Produces the product sets of one reactant list, computed lazily on the first react() call. It
 * gathers every hit of each reactant and walks all hit combinations, last reactant fastest,
 * keeping those that pass the matching and reactivity rules. For each kept combination it clones
 * the reactants into one work molecule, edits it as the templates say and splits it into products,
 * scoring them with the selectivity rule. With a selectivity rule, combinations are split into
 * major and minor by the per-position tolerances and sorted; react() then hands out the next
 * structurally new set and remembers its reaction map. Copies made for new reactants share the
 * origins map, so atom origins survive repeated reactions.
 */
package beldetia.reaction;

import beldetia.formats.CdkConverter;
import beldetia.jep.ChemExpression;
import beldetia.jep.JepException;
import beldetia.jep.context.ReactionContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.stereo.Stereocenters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Applies the reaction to one reactant set: combines the template hits of the reactants, checks
 * the rules, builds the products of each combination, orders them by selectivity and hands out
 * one product set per {@link #react()} call.
 */
class ReactionPerformer implements ReactionResultEnumerator {

    /**
     * The product set of one hit combination.
     */
    private record Candidate(int[] hits, EqualableProductSet set, double value) {
    }

    /**
     * The products of one hit combination with the origins of their atoms.
     */
    private record Products(List<Molecule> products, Map<MolAtom, AtomIdentifier> reactionMap,
                            Map<Integer, MolAtom> productAtoms) {
    }

    private final List<Reactant> reactants;
    private final ReactorConfig config;
    private final ReactorOptions options;
    private final Reaction reaction;
    /**
     * The template side that is searched in the reactants, and the side that is built.
     */
    private final int in;
    private final int out;
    /**
     * Null until the first react() call fills it; later calls reuse it.
     */
    private List<EqualableProductSet> productSets = null;
    /**
     * Index of the next set to look at in productSets.
     */
    private int next = 0;
    /**
     * Sets already handed out; equality follows the duplicate filtering mode of the sets.
     */
    private final Set<EqualableProductSet> returned = new HashSet<>();
    /**
     * Null until createProductSets runs, which always happens before a set gets its ID.
     */
    private String idPrefix;
    /**
     * Reaction map of the set last returned by react(); empty before the first.
     */
    private Map<MolAtom, AtomIdentifier> reactionMap = Map.of();
    /**
     * The origins of the atoms that this performer and its copies made; a product that reacts
     * again (reactant ratio) keeps the origins of its atoms in the first reactants.
     */
    private Map<MolAtom, AtomIdentifier> origins = new IdentityHashMap<>();
    /**
     * The indices of the products to return; none while a reactant ratio handler reacts the first
     * product again, which extracts them after its last step.
     */
    private final List<Integer> productIndices;

    ReactionPerformer(List<Reactant> reactants, ReactorConfig config) throws ReactionException {
        this.reactants = List.copyOf(reactants);
        this.config = config;
        this.options = config.getOptions();
        this.reaction = config.getReaction();
        in = options.isReverse() ? Reaction.PRODUCT_SIDE : Reaction.REACTANT_SIDE;
        // With REACTANT_SIDE 0 and PRODUCT_SIDE 1, out is always the side opposite in; reverse
        // mode searches product templates and builds the reactant side.
        out = Reaction.PRODUCT_SIDE - in;
        if (reactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants: " + reactants.size() + " instead of "
                    + config.getReactantCount() + ".");
        }
        // Indices are zero-based but reported one-based: with 3 products, index 3 is reported as
        // "4".
        for (int index : options.getProductIndices()) {
            if (index < 0 || index >= config.getProductCount()) {
                throw new ReactionException("Product index out of range: " + (index + 1) + ".");
            }
        }
        // The chosen product indices are kept only when create hands back this performer itself;
        // any other result leaves the list empty.
        productIndices = ReactantRatioHandlerEnumerator.create(this, reactants, config) == this ? options.getProductIndices() : List.of();
    }

    @Override
    public List<Molecule> react() throws ReactionException {
        // Hits are searched and products built only once, on the first call.
        if (productSets == null) {
            productSets = createProductSets();
        }
        // next advances past skipped duplicates too, so each set is looked at exactly once across
        // calls.
        while (next < productSets.size()) {
            EqualableProductSet set = productSets.get(next++);
            // structurally equal sets (by the duplicate filtering mode) are returned once
            if (returned.add(set)) {
                // The suffix counts returned sets, so IDs stay consecutive ("prefix:1",
                // "prefix:2") even when duplicates are skipped.
                set.setID(options.getProductIdPropsConsideringReversalOrFallback(), productIndices,
                        idPrefix + ":" + returned.size());
                List<Molecule> result = set.getResultAsMoleculeList();
                reactionMap = set.getReactionMap();
                return result;
            }
        }
        // Null after the last set, and on every later call.
        return null;
    }

    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return reactionMap;
    }

    @Override
    public ReactionResultEnumerator createCopyWithReactants(List<Reactant> reactants) throws ReactionException {
        ReactionPerformer copy = new ReactionPerformer(reactants, config);
        // The copy gets the same origins map object, so atoms made by either performer resolve to
        // their first origin in both.
        copy.origins = origins;
        return copy;
    }

    /**
     * Returns the product sets of every hit combination.
     *
     * @return the product sets of every hit combination in output order
     */
    private List<EqualableProductSet> createProductSets() throws ReactionException {
        List<List<HitData>> hits = new ArrayList<>();
        for (Reactant reactant : reactants) {
            List<HitData> list = new ArrayList<>();
            HitData hit;
            // Hit indices are asked for in increasing order until the reactant returns null.
            while ((hit = reactant.getHitDataOrNull(list.size())) != null) {
                list.add(hit);
            }
            // A reactant without hits yields no products at all; in single mode, a reactant whose
            // hits cover different atom sets does as well.
            if (list.isEmpty() || options.isSingle() && hasSeveralSites(list)) {
                return List.of();
            }
            hits.add(list);
        }
        ChemExpression<ReactionContext> matching = config.reactantMatchingRuleEvaluator();
        ChemExpression<ReactionContext> reactivity = config.reactivityAndExcludeRuleEvaluator();
        ChemExpression<ReactionContext> selectivity = config.selectivityRuleEvaluator();
        List<Molecule> reactantMols = ReactionUtil.unwrap(reactants, false);
        Properties properties = createProperties(reactantMols);
        idPrefix = createIdPrefix(reactantMols);

        List<Candidate> candidates = new ArrayList<>();
        // Starts at hit 0 for every reactant; the do-while evaluates this first combination before
        // advance moves on.
        int[] combination = new int[reactants.size()];
        do {
            List<HitData> combined = new ArrayList<>();
            for (int i = 0; i < combination.length; i++) {
                combined.add(hits.get(i).get(combination[i]));
            }
            Map<Integer, MolAtom> reactantAtoms = reactantAtoms(combined);
            // Each rule gets a fresh context without product atoms; a missing rule counts as
            // passed.
            if (isTrue(matching, new ReactionContext(reactantAtoms, null))
                    && isTrue(reactivity, new ReactionContext(reactantAtoms, null))) {
                Products products = buildProducts(combined);
                // Without a selectivity rule the value is NaN and the set gets no measures.
                double value = selectivity == null ? Double.NaN
                        : evaluate(selectivity, new ReactionContext(reactantAtoms, products.productAtoms()));
                // Cloned because advance changes combination in place.
                candidates.add(new Candidate(combination.clone(),
                        createProductSet(reactantMols, products, selectivity == null ? null : new double[] {value}, properties),
                        value));
            }
        } while (advance(combination, hits));

        if (selectivity == null) {
            // Without selectivity the sets keep enumeration order and none are minor.
            return candidates.stream().map(Candidate::set).toList();
        }
        List<Candidate> major = new ArrayList<>();
        List<Candidate> minor = new ArrayList<>();
        // Ignoring tolerance puts every candidate in major.
        for (Candidate c : candidates) {
            (options.isIgnoreTolerance() || !isMinor(c, candidates) ? major : minor).add(c);
        }
        // Descending by the sets' natural order, so the set that compares highest comes first.
        major.sort((a, b) -> b.set().compareTo(a.set()));
        minor.sort((a, b) -> b.set().compareTo(a.set()));
        List<EqualableProductSet> sets = new ArrayList<>(major.stream().map(Candidate::set).toList());
        // Minor sets are flagged and appended after all major ones, and only when minor products
        // are wanted; otherwise they are dropped.
        if (options.isGenerateMinorProducts()) {
            for (Candidate c : minor) {
                c.set().setMinorProduct(true);
                sets.add(c.set());
            }
        }
        return sets;
    }

    /**
     * Returns whether the hits cover more than one site.
     *
     * @return true if two hits cover different target atoms (automorphic hits are one site)
     */
    private static boolean hasSeveralSites(List<HitData> hits) {
        // Each hit becomes the set of its target atoms, so hits that only permute the same atoms
        // count as one site: {2, 3} and {3, 2} give one site, {2, 3} and {4, 5} two.
        Set<Set<Integer>> sites = new HashSet<>();
        for (HitData hit : hits) {
            Set<Integer> site = new HashSet<>();
            for (int k = 0; k < hit.size(); k++) {
                site.add(hit.getAtomIndex(k));
            }
            sites.add(site);
        }
        return sites.size() > 1;
    }

    /**
     * Steps to the next combination, the last reactant fastest.
     *
     * @return false after the last combination
     */
    private static boolean advance(int[] combination, List<List<HitData>> hits) {
        // Works like an odometer: with hit counts [2, 3], [0, 2] becomes [1, 0], and [1, 2] wraps
        // to [0, 0] and returns false.
        for (int p = combination.length - 1; p >= 0; p--) {
            if (++combination[p] < hits.get(p).size()) {
                return true;
            }
            combination[p] = 0;
        }
        return false;
    }

    /**
     * A combination is minor at a position if, among the combinations that have the same hits at
     * every other position, its value is below the best by more than the tolerance of the position.
     */
    private boolean isMinor(Candidate c, List<Candidate> candidates) {
        // For each position, the best value among the candidates that differ from c only there, c
        // included, since best starts at c's own value.
        for (int i = 0; i < c.hits().length; i++) {
            double best = c.value();
            for (Candidate other : candidates) {
                if (sameHitsExcept(c.hits(), other.hits(), i)) {
                    best = Math.max(best, other.value());
                }
            }
            // With tolerance 1.0 at position 0, values 5.0 and 3.5 that differ only there make 3.5
            // minor, because 3.5 < 5.0 - 1.0.
            if (c.value() < best - reaction.getTolerance(i)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameHitsExcept(int[] a, int[] b, int position) {
        for (int i = 0; i < a.length; i++) {
            if (i != position && a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTrue(ChemExpression<ReactionContext> rule, ReactionContext context) throws ReactionException {
        // Any nonzero result counts as true.
        return rule == null || evaluate(rule, context) != 0;
    }

    private static double evaluate(ChemExpression<ReactionContext> rule, ReactionContext context) throws ReactionException {
        try {
            return rule.evaluate(context);
        } catch (JepException e) {
            // JepException is wrapped so callers only deal with ReactionException.
            throw new ReactionException("Error while evaluating a reaction rule: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the reactant atoms matched by the template atoms.
     *
     * @return the reactant atoms matched by the template atoms, by map number; a plain hydrogen
     * for a match on an implicit hydrogen
     */
    private Map<Integer, MolAtom> reactantAtoms(List<HitData> combined) {
        Map<Integer, MolAtom> atoms = new HashMap<>();
        for (int i = 0; i < combined.size(); i++) {
            HitData hit = combined.get(i);
            for (int k = 0; k < hit.size(); k++) {
                int index = hit.getAtomIndex(k);
                // A match on an implicit hydrogen gets a fresh hydrogen atom that belongs to no
                // molecule.
                atoms.put(hit.getMap(k), index >= 0 ? reactants.get(i).molecule().getAtom(index) : new MolAtom(1));
            }
        }
        return atoms;
    }

    private String createIdPrefix(List<Molecule> reactantMols) {
        String reactionId = reaction.getID();
        if (reactionId == null) {
            reactionId = options.getReactionIdPropertyName().getOrNull(reaction.getReaction());
        }
        List<ReactorOptions.PropertyName> names = options.getReactantIdPropsConsideringReversalOrFallback();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < reactantMols.size(); i++) {
            // When there are fewer property names than reactants, the last name serves the rest:
            // names [A] with three reactants read A from each.
            String id = names.isEmpty() ? null : names.get(Math.min(i, names.size() - 1)).getOrNull(reactantMols.get(i));
            ids.add(id == null ? "" : id);
        }
        // Missing IDs become empty text, so a reaction without an ID and reactants with IDs x and
        // a missing one give "(x,)".
        return (reactionId == null ? "" : reactionId) + "(" + String.join(",", ids) + ")";
    }

    /**
     * Returns the properties of the products.
     *
     * @return the copied reactant properties (without the product ID properties, which they
     * would overwrite) and the pattern-generated ones
     */
    private Properties createProperties(List<Molecule> reactantMols) throws ReactionException {
        Properties properties = ReactionUtil.getSelectedMoleculeProperties(reactantMols,
                options.isCopyAllReactantProperties(), options.getReactantPropertiesToCopy());
        // The product ID properties are set later through setID, so any copied values under those
        // names are removed first.
        for (ReactorOptions.PropertyName name : options.getProductIdPropsConsideringReversalOrFallback()) {
            if (name.isPresent()) {
                properties.remove(name.orNull());
            }
        }
        for (Map.Entry<String, String> e : options.getPatternBasedReactantPropertiesToCopy().entrySet()) {
            PatternProperty pattern = new PatternProperty(e.getValue());
            try {
                // A pattern that is not valid is stored as its own text.
                properties.setProperty(e.getKey(), pattern.isValid()
                        ? pattern.getValue(reaction.getReaction(), reactantMols) : e.getValue());
            } catch (IllegalArgumentException ex) {
                throw new ReactionException("Cannot generate property " + e.getKey() + ": " + ex.getMessage(), ex);
            }
        }
        return properties;
    }

    private EqualableProductSet createProductSet(List<Molecule> reactantMols, Products built, double[] measures,
                                                 Properties properties) {
        // Keeps only the chosen product indices; the list is empty while a reactant ratio handler
        // reacts the first product again.
        List<Molecule> products = ReactionUtil.extract(built.products(), productIndices);
        // A REACTION result keeps the reactants in the set alongside the products.
        EqualableProductSet set = options.getResultType() == ReactorOptions.ResultType.REACTION
                ? EqualableProductSet.createProductSet(reactantMols, products, measures, options.getDuplicateFiltering())
                : EqualableProductSet.createProductSet(products, measures, options.getDuplicateFiltering());
        if (options.isRemoveDuplicateProductReferences()) {
            set.removeDuplicateProductReferences();
        }
        // The reaction map covers only the atoms of the set's products, in product order; an atom
        // without a recorded origin maps to null.
        Map<MolAtom, AtomIdentifier> map = new LinkedHashMap<>();
        for (Molecule product : set.getProducts()) {
            for (MolAtom a : product.atoms()) {
                map.put(a, built.reactionMap().get(a));
            }
        }
        set.setReactionMap(map);
        set.addProperties(properties);
        return set;
    }

    /**
     * Builds the products of one hit combination on copies of the reactants.
     */
    private Products buildProducts(List<HitData> combined) {
        // All reactant copies are fused into one work molecule so template bonds may join atoms of
        // different reactants; split separates the result afterwards.
        Molecule work = new Molecule();
        // By identity: for each work atom, its reactant index, atom index and map number.
        Map<MolAtom, AtomIdentifier> origin = new IdentityHashMap<>();
        // Ring double-bond room of aromatic atoms, measured on the reactant before any edit, while
        // its bonds and hydrogens are still intact.
        Map<MolAtom, Integer> pi = new IdentityHashMap<>();
        List<List<MolAtom>> copies = new ArrayList<>();
        for (int i = 0; i < reactants.size(); i++) {
            Molecule original = reactants.get(i).molecule();
            Molecule copy = original.clone();
            Molecule first = reactants.get(i).originalMolecule();
            for (int a = 0; a < copy.getAtomCount(); a++) {
                // Atom a of the clone is looked up as atom a of the first molecule, and only while
                // a is within its atom count, so atoms from an earlier reaction keep their first
                // origin.
                AtomIdentifier known = a < first.getAtomCount() ? origins.get(first.getAtom(a)) : null;
                origin.put(copy.getAtom(a), known != null ? known : new AtomIdentifier(i, a, 0));
                if (isAromatic(original.getAtom(a))) {
                    pi.put(copy.getAtom(a), piElectrons(original.getAtom(a), original.getAtom(a).getImplicitHcount()));
                }
            }
            // Keeps each clone's atom order so hit indices still find the atoms after fusing.
            copies.add(new ArrayList<>(copy.atoms()));
            work.fuse(copy);
        }

        // the template atoms on the input side
        Map<Integer, MolAtom> mapped = new LinkedHashMap<>();
        Set<MolAtom> touched = new HashSet<>();
        List<MolAtom> lostHydrogen = new ArrayList<>();
        for (int i = 0; i < combined.size(); i++) {
            HitData hit = combined.get(i);
            for (int k = 0; k < hit.size(); k++) {
                int map = hit.getMap(k);
                int index = hit.getAtomIndex(k);
                if (index >= 0) {
                    MolAtom a = copies.get(i).get(index);
                    mapped.put(map, a);
                    // Keeps the molecule and atom index of the origin and adds the map number.
                    origin.put(a, new AtomIdentifier(origin.get(a).getMoleculeIndex(), origin.get(a).getAtomIndex(), map));
                    continue;
                }
                // an implicit hydrogen of the atom: it goes, or stays as an explicit atom
                MolAtom parent = copies.get(i).get(index == Integer.MIN_VALUE ? 0 : -index);
                // A hit entry -k stands for an implicit hydrogen of atom k, and Integer.MIN_VALUE
                // for atom 0 because -0 is 0; e.g. -3 addresses atom 3. The count never drops
                // below 0.
                parent.setImplicitHcount(Math.max(0, parent.getImplicitHcount() - 1));
                // If the output side keeps this map, the hydrogen becomes an explicit atom that
                // takes the parent's implicit-hydrogen stereo place, the parent itself standing
                // for that place.
                if (reaction.getAtom(out, map) != null) {
                    MolAtom h = new MolAtom(1);
                    work.add(h);
                    work.add(new MolBond(parent, h));
                    replaceLigand(parent, parent, h);
                    mapped.put(map, h);
                    origin.put(h, new AtomIdentifier(i, index, map));
                } else {
                    // The hydrogen leaves; the parent is remembered so a single new bond can take
                    // its stereo place later.
                    lostHydrogen.add(parent);
                }
            }
        }

        // element, charge and isotope of the kept atoms
        boolean retyped = false;
        // Walks every input atom in the hit, including the explicit hydrogens made above.
        for (Map.Entry<Integer, MolAtom> e : mapped.entrySet()) {
            Reaction.TemplateAtom from = reaction.getAtom(in, e.getKey());
            Reaction.TemplateAtom to = reaction.getAtom(out, e.getKey());
            MolAtom a = e.getValue();
            // Atoms that the output side lacks are left for the deletion step.
            if (to == null) {
                continue;
            }
            // Element 0 means the output template does not say, so the atom keeps its element; the
            // same holds when both sides name the same element.
            if (to.element() != 0 && to.element() != from.element()) {
                a.setAtno(to.element());
                touched.add(a);
            }
            int fromCharge = from.charge() == null ? 0 : from.charge();
            int toCharge = to.charge() == null ? 0 : to.charge();
            // A missing charge counts as 0, but the charge only changes when at least one side
            // states it: null to +1 sets 1, while null on both sides leaves the atom's charge
            // alone.
            if ((from.charge() != null || to.charge() != null) && fromCharge != toCharge) {
                a.setCharge(toCharge);
                touched.add(a);
            }
            // An isotope change does not mark the atom touched, so it alone triggers no hydrogen
            // recount.
            if (to.isotope() != null && !to.isotope().equals(from.isotope())) {
                a.setMassno(to.isotope());
            }
            // A hydrogen count stated on only one side also counts as a change.
            if (!Objects.equals(to.hCount(), from.hCount())) {
                // a hydrogen that moves in an aromatic ring moves its double bonds ([nH] to [n]): the
                // bonds to the aromatic template atoms become aromatic, to be kekulized with the new hydrogens
                pi.remove(a);
                // With the stored ring room dropped, the recount below measures the atom afresh
                // with no hydrogens.
                touched.add(a);
                for (MolAtom l : a.ligands()) {
                    // An unmapped neighbour carries map 0, which no template atom has, so lt is
                    // null and its bond stays as it is.
                    Reaction.TemplateAtom lt = reaction.getAtom(out, origin.get(l).getReactionSchemaMap());
                    if (to.aromatic() && lt != null && lt.aromatic()) {
                        setOrder(a.getBondTo(l), 4);
                        retyped = true;
                    }
                }
            }
        }

        // new atoms; a new plain hydrogen on a heavy atom becomes one of its implicit hydrogens
        List<Integer> newHydrogens = new ArrayList<>();
        // Maps on the output side that the input side lacks are atoms to create.
        for (int map : reaction.getMaps(out)) {
            Reaction.TemplateAtom to = reaction.getAtom(out, map);
            if (reaction.getAtom(in, map) != null) {
                continue;
            }
            // A plain hydrogen bonded to a heavy atom in its template is not made as an atom; the
            // bond step below adds it to the heavy atom's implicit hydrogens instead.
            if (to.element() == 1 && (to.isotope() == null || to.isotope() == 0) && (to.charge() == null || to.charge() == 0)
                    && to.atom().ligands().stream().anyMatch(l -> l.getAtno() != 1)) {
                newHydrogens.add(map);
                continue;
            }
            // A template atom that names no element falls back to the drawn atomic number of the
            // template atom.
            MolAtom a = new MolAtom(to.element() != 0 ? to.element() : to.atom().getAtno());
            a.setAliasstr(to.atom().getAliasstr());
            a.setCharge(to.charge() == null ? 0 : to.charge());
            a.setMassno(to.isotope() == null ? 0 : to.isotope());
            work.add(a);
            mapped.put(map, a);
            // Molecule and atom index -1 mark an atom that comes from no reactant.
            origin.put(a, new AtomIdentifier(-1, -1, map));
            touched.add(a);
        }

        // bonds between template atoms
        for (Reaction.TemplateBond tb : reaction.getBonds(in)) {
            MolAtom a1 = mapped.get(tb.map1());
            MolAtom a2 = mapped.get(tb.map2());
            MolBond b = a1 == null || a2 == null ? null : a1.getBondTo(a2);
            // Skipped when either end is missing or leaves, or when the work atoms are not bonded.
            if (b == null || reaction.getAtom(out, tb.map1()) == null || reaction.getAtom(out, tb.map2()) == null) {
                continue;
            }
            // -1 means the output side breaks the bond, 0 that it gives no order.
            int order = reaction.getBondOrder(out, tb.map1(), tb.map2());
            boolean aromatic = reaction.getAtom(in, tb.map1()).aromatic() && reaction.getAtom(in, tb.map2()).aromatic();
            boolean aliphatic = reaction.getAtom(out, tb.map1()).aliphatic() && reaction.getAtom(out, tb.map2()).aliphatic();
            // For example, an input double bond whose output bond has no symbol falls back to
            // single between non-aromatic output atoms, instead of staying double.
            if (order == 0 && (tb.order() == 2 || tb.order() == 3 || (aromatic ? aliphatic : defaultOrder(tb.map1(), tb.map2()) == 4))) {
                // a SMARTS bond without symbol is single or aromatic: the multiple bond that the
                // input side asks for does not stay, nor the aromatic bond between atoms that the output
                // side makes aliphatic, nor the bond between atoms that become aromatic; generic atoms keep it
                order = defaultOrder(tb.map1(), tb.map2());
            }
            // A broken bond is removed, and both ends are recounted later.
            if (order < 0) {
                work.removeBond(b);
                touched.add(a1);
                touched.add(a2);
            } else if (order > 0 && order != tb.order() && order != b.getType()) {
                setOrder(b, order);
                touched.add(a1);
                touched.add(a2);
            }
        }
        // Bonds created here, per atom, for handing over stereo places below.
        Map<MolAtom, List<MolBond>> made = new IdentityHashMap<>();
        for (Reaction.TemplateBond tb : reaction.getBonds(out)) {
            MolAtom a1 = mapped.get(tb.map1());
            MolAtom a2 = mapped.get(tb.map2());
            // A bond to a collapsed hydrogen adds one implicit hydrogen to its partner; nothing is
            // added when the partner is not mapped.
            if (newHydrogens.contains(tb.map1()) || newHydrogens.contains(tb.map2())) {
                MolAtom heavy = newHydrogens.contains(tb.map1()) ? a2 : a1;
                if (heavy != null) {
                    heavy.setImplicitHcount(heavy.getImplicitHcount() + 1);
                }
                continue;
            }
            // Bonds that the input side already has were handled in the loop above.
            if (a1 == null || a2 == null || reaction.getBondOrder(in, tb.map1(), tb.map2()) >= 0) {
                continue;
            }
            int order = tb.order() != 0 ? tb.order() : defaultOrder(tb.map1(), tb.map2());
            MolBond b = a1.getBondTo(a2);
            // A bond that already exists between the two atoms is reused and only gets its order
            // reset.
            if (b == null) {
                b = new MolBond(a1, a2, order);
                work.add(b);
                made.computeIfAbsent(a1, x -> new ArrayList<>()).add(b);
                made.computeIfAbsent(a2, x -> new ArrayList<>()).add(b);
            } else if (b.getType() != order) {
                setOrder(b, order);
            }
            touched.add(a1);
            touched.add(a2);
        }
        for (MolAtom parent : lostHydrogen) {
            List<MolBond> bonds = made.getOrDefault(parent, List.of());
            // With exactly one new neighbour the stereo place is unambiguous; with none or several
            // the configuration is left to the validity check.
            if (bonds.size() == 1) {
                // the one new neighbour takes the stereo place of the implicit hydrogen
                replaceLigand(parent, parent, bonds.get(0).getOtherAtom(parent));
            }
        }

        // deleted atoms
        for (int map : reaction.getMaps(in)) {
            // Input atoms without an output counterpart are deleted, bonds and all.
            MolAtom a = mapped.get(map);
            if (a != null && reaction.getAtom(out, map) == null) {
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolAtom kept = a.getBond(k).getOtherAtom(a);
                    // Every neighbour is recounted for hydrogens.
                    touched.add(kept);
                    List<MolBond> bonds = made.getOrDefault(kept, List.of());
                    if (bonds.size() == 1) {
                        // the one new neighbour takes the stereo place of the leaving one
                        replaceLigand(kept, a, bonds.get(0).getOtherAtom(kept));
                        // The new bond also replaces the leaving bond as a cis/trans reference at
                        // the kept atom.
                        replaceCisTransBond(kept, a.getBond(k), bonds.get(0));
                    }
                }
                work.removeAtom(a);
                mapped.remove(map);
                // Removed from touched so the recount below never visits a deleted atom.
                touched.remove(a);
            }
        }

        // hydrogens and stereo of the changed atoms; explicit hydrogen atoms count first, those
        // beyond the count go
        for (MolAtom a : touched) {
            // New atoms and unmapped atoms have map 0 here, so their count is computed from
            // valence rather than taken from the template.
            AtomIdentifier id = origin.get(a);
            Reaction.TemplateAtom to = id.getReactionSchemaMap() != 0 ? reaction.getAtom(out, id.getReactionSchemaMap()) : null;
            // A carbon left with bond-order sum 3 gets h = 1. Aromatic atoms reuse the ring room
            // measured before the edits; other atoms are measured now with no hydrogens.
            int h = to != null && to.hCount() != null ? to.hCount() : hydrogens(a, pi.containsKey(a) ? pi.get(a) : piElectrons(a, 0));
            // -1 means no usual valence for the element, and its hydrogens are left as they are.
            if (h >= 0) {
                for (MolAtom l : a.ligands()) {
                    // Explicit hydrogens use up the count first: with h = 1 and two hydrogen
                    // ligands, the first is kept (h becomes 0) and the second removed (h becomes
                    // -1), leaving 0 implicit hydrogens.
                    if (l.getAtno() == 1 && h-- <= 0) {
                        work.removeAtom(l);
                    }
                }
                a.setImplicitHcount(Math.max(0, h));
            }
            keepValidStereo(a);
        }
        // The CDK copy is used for kekulization and stereocentre detection; its bond k is read as
        // the work molecule's bond k.
        IAtomContainer product = CdkConverter.toCdk(work, false);
        // Only when an aromatic hydrogen moved were bonds set to aromatic on purpose.
        if (retyped) {
            // the aromatic bonds of a moved hydrogen get Kekule orders, beside the other bonds of the ring
            try {
                Kekulization.kekulize(product);
                for (int k = 0; k < work.getBondCount(); k++) {
                    if (work.getBond(k).getType() == 4) {
                        setOrder(work.getBond(k), product.getBond(k).getOrder().numeric());
                    }
                }
            } catch (CDKException e) {
                // the bonds stay aromatic
            }
        }
        // a new neighbour in the place of a leaving one may make two ligands alike (C[C@H](Cl)CC to CCC(C)C),
        // unless other stereo of the product tells them apart (a pseudo-asymmetric centre, E and Z ligands)
        Stereocenters centres = Stereocenters.of(product);
        // Fragment IDs let hasOtherStereo look only within the atom's own molecule part.
        int[] fragment = work.getFragIds(1);
        for (int i = 0; i < work.getAtomCount(); i++) {
            // A touched atom that is no longer a stereocentre loses its configuration, unless
            // other stereo in its fragment may still tell its ligands apart.
            if (touched.contains(work.getAtom(i)) && !centres.isStereocenter(i) && !hasOtherStereo(work, fragment, i)) {
                work.getAtom(i).setChirality(null, 0);
            }
        }

        // configurations that the output side gives
        Map<MolAtom, MolAtom> byTemplate = new IdentityHashMap<>();
        // Links each output template atom to the work atom that stands for it.
        mapped.forEach((map, a) -> byTemplate.put(reaction.getAtom(out, map).atom(), a));
        for (MolAtom t : byTemplate.keySet()) {
            MolAtom a = byTemplate.get(t);
            MolAtom[] ligands = t.getStereoLigands();
            if (ligands != null) {
                for (int k = 0; k < ligands.length; k++) {
                    // The template atom's self-reference (its implicit hydrogen) maps to the work
                    // atom; ligands without a work counterpart become null and cancel the copy
                    // below.
                    ligands[k] = ligands[k] == t ? a : byTemplate.get(ligands[k]);
                }
                if (!Arrays.asList(ligands).contains(null)) {
                    // The output template's configuration replaces whatever the work atom had.
                    a.setChirality(ligands, t.getChirality());
                }
            }
            for (int k = 0; k < t.getBondCount(); k++) {
                MolBond[] refs = t.getBond(k).getCisTransBonds();
                if (refs != null) {
                    // The bond and both of its reference bonds must all exist in the work
                    // molecule.
                    MolBond[] bonds = {workBond(t.getBond(k), byTemplate), workBond(refs[0], byTemplate), workBond(refs[1], byTemplate)};
                    if (!Arrays.asList(bonds).contains(null)) {
                        bonds[0].setCisTrans(new MolBond[] {bonds[1], bonds[2]}, t.getBond(k).getCisTrans());
                    }
                }
            }
        }

        // Origins accumulate across combinations and copies, so products that react again can be
        // traced back.
        origins.putAll(origin);
        List<Molecule> products = split(work, mapped);
        Map<Integer, MolAtom> productAtoms = new HashMap<>();
        mapped.forEach((map, a) -> {
            // Only atoms that split moved out of the work molecule into a product are reported.
            if (a.getParent() != work) {
                productAtoms.put(map, a);
            }
        });
        return new Products(products, origin, productAtoms);
    }

    /**
     * Returns the order of an output bond for which the template gives none.
     *
     * @return the order of an output bond that the template gives no order: aromatic between
     * aromatic template atoms, otherwise single
     */
    private int defaultOrder(int map1, int map2) {
        // For example, a new bond between two output atoms that are both aromatic gets order 4;
        // any other pair gets 1.
        return reaction.getAtom(out, map1).aromatic() && reaction.getAtom(out, map2).aromatic() ? 4 : 1;
    }

    /**
     * Returns whether the atom has an aromatic bond.
     */
    static boolean isAromatic(MolAtom a) {
        // Aromaticity is judged by bond type alone.
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the work bond between the atoms that the template bond's atoms stand for, or null.
     */
    private static MolBond workBond(MolBond template, Map<MolAtom, MolAtom> byTemplate) {
        MolAtom a1 = byTemplate.get(template.getAtom1());
        MolAtom a2 = byTemplate.get(template.getAtom2());
        return a1 == null || a2 == null ? null : a1.getBondTo(a2);
    }

    private static void setOrder(MolBond b, int order) {
        // Changing the order also clears the bond's cis/trans configuration, since the old
        // references no longer apply.
        b.setFlags(order);
        b.setCisTrans(null, 0);
    }

    /**
     * Splits the work molecule into products: output template j gets the fragments that hold its
     * atoms. Fragments without template atoms are dropped.
     */
    private List<Molecule> split(Molecule work, Map<Integer, MolAtom> mapped) {
        List<MolAtom> workAtoms = new ArrayList<>(work.atoms());
        // Fragment IDs and workAtoms are taken before any atom is moved, so indices between them
        // stay aligned.
        int[] fragment = work.getFragIds(1);
        Map<Set<Integer>, Molecule> made = new HashMap<>();
        List<Molecule> products = new ArrayList<>();
        for (int j = 0; j < config.getProductCount(); j++) {
            // A TreeSet gives two templates over the same fragments equal keys; they then share
            // one Molecule object.
            Set<Integer> parts = new TreeSet<>();
            for (int map : reaction.getMaps(out, j)) {
                MolAtom a = mapped.get(map);
                if (a != null) {
                    parts.add(fragment[workAtoms.indexOf(a)]);
                }
            }
            // A template whose atoms all left gets an empty set of fragments and so an empty
            // molecule.
            if (!made.containsKey(parts)) {
                Molecule product = new Molecule();
                Set<MolAtom> atoms = new HashSet<>();
                for (int k = 0; k < fragment.length; k++) {
                    if (parts.contains(fragment[k])) {
                        atoms.add(workAtoms.get(k));
                    }
                }
                List<MolBond> bonds = new ArrayList<>();
                for (int k = 0; k < work.getBondCount(); k++) {
                    // A fragment holds both ends of each of its bonds, so testing the first atom
                    // suffices.
                    if (atoms.contains(work.getBond(k).getAtom1())) {
                        bonds.add(work.getBond(k));
                    }
                }
                // Bonds are removed before their atoms and added back after them, so each bond
                // joins atoms already in the product.
                bonds.forEach(work::removeBond);
                for (MolAtom a : new ArrayList<>(work.atoms())) {
                    if (atoms.contains(a)) {
                        work.removeAtom(a);
                        product.add(a);
                    }
                }
                bonds.forEach(product::add);
                made.put(parts, product);
            }
            // Products come out in output template order, one entry per template.
            products.add(made.get(parts));
        }
        return products;
    }

    /**
     * Replaces a stereo ligand of the atom (the atom itself stands for its implicit hydrogen).
     */
    private static void replaceLigand(MolAtom a, MolAtom ligand, MolAtom by) {
        MolAtom[] ligands = a.getStereoLigands();
        if (ligands != null) {
            for (int i = 0; i < ligands.length; i++) {
                // Only the first occurrence is replaced; the chirality value is passed back
                // unchanged, so the new ligand takes the old one's slot.
                if (ligands[i] == ligand) {
                    ligands[i] = by;
                    a.setChirality(ligands, a.getChirality());
                    return;
                }
            }
        }
    }

    /**
     * Returns whether an atom other than atom i or a double bond of atom i's fragment has a configuration.
     */
    private static boolean hasOtherStereo(Molecule m, int[] fragment, int i) {
        for (int j = 0; j < m.getAtomCount(); j++) {
            // Another configured atom in the same fragment counts as other stereo.
            if (j != i && fragment[j] == fragment[i] && m.getAtom(j).getChirality() != 0) {
                return true;
            }
        }
        for (MolBond b : m.getBondArray()) {
            // Any cis/trans bond in the same fragment counts too.
            if (b.getCisTrans() != 0 && fragment[m.indexOf(b.getAtom1())] == fragment[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a reference bond of the double-bond configurations at the atom.
     */
    private static void replaceCisTransBond(MolAtom a, MolBond bond, MolBond by) {
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond[] refs = a.getBond(k).getCisTransBonds();
            if (refs != null && Arrays.asList(refs).contains(bond)) {
                // Replaces whichever of the two reference slots held the old bond.
                refs[refs[0] == bond ? 0 : 1] = by;
                a.getBond(k).setCisTrans(refs, a.getBond(k).getCisTrans());
            }
        }
    }

    /**
     * Drops stereo configurations of and around the atom that no longer fit its neighbours.
     */
    private static void keepValidStereo(MolAtom a) {
        MolAtom[] ligands = a.getStereoLigands();
        if (ligands != null) {
            boolean self = Arrays.asList(ligands).contains(a);
            // Valid when the ligands match the bonds plus an implicit-hydrogen place: four ligands
            // with self need three bonds and exactly one implicit hydrogen, and every other ligand
            // must still be bonded.
            boolean valid = a.getBondCount() + (self ? 1 : 0) == ligands.length && (!self || a.getImplicitHcount() == 1);
            for (MolAtom l : ligands) {
                valid &= l == a || a.getBondTo(l) != null;
            }
            if (!valid) {
                a.setChirality(null, 0);
            }
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            MolBond[] refs = b.getCisTransBonds();
            // A reference bond whose parent differs from the bond's is no longer in the same
            // molecule, so the configuration is dropped.
            if (refs != null && (refs[0].getParent() != b.getParent() || refs[1].getParent() != b.getParent())) {
                b.setCisTrans(null, 0);
            }
        }
    }

    /**
     * Returns the number of valence electrons of an element.
     *
     * @return the number of valence electrons of the element, or -1 for elements without a usual
     * valence here
     */
    private static int valenceElectrons(int atno) {
        return switch (atno) {
            case 1 -> 1;
            case 5 -> 3;
            case 6, 14, 32 -> 4;
            case 7, 15, 33 -> 5;
            case 8, 16, 34, 52 -> 6;
            case 9, 17, 35, 53 -> 7;
            default -> -1;
        };
    }

    /**
     * Returns the hydrogen count, explicit hydrogen atoms included, that fills the atom's valence.
     *
     * @return the hydrogen count (explicit hydrogen atoms included) that fills the usual valence
     * of the atom (for its element and charge) nearest above its other bond orders, or -1 if the
     * element has no usual valence here
     */
    private static int hydrogens(MolAtom a, int pi) {
        int valence = usualValence(a);
        if (valence < 0) {
            return -1;
        }
        // Explicit hydrogens count in the bond sum but belong to the result, so they are taken
        // back out.
        int sum = bondOrderSum(a, pi) - (int) a.ligands().stream().filter(l -> l.getAtno() == 1).count();
        int electrons = valenceElectrons(a.getAtno()) - a.getCharge();
        // elements from the third period on may expand their valence in steps of two
        while (valence < sum && a.getAtno() > 10 && valence + 2 <= electrons) {
            valence += 2;
        }
        // With 6 valence electrons, no charge and an atomic number above 10, the usual valence is
        // 2; a bond sum of 4 raises it to 4 and gives 0, while a sum of 5 raises it to 6 and gives
        // 1.
        return Math.max(0, valence - sum);
    }

    /**
     * Returns the bond-order sum of the atom in Kekulé form.
     *
     * @return the bond-order sum of the atom in Kekulé form: each aromatic bond counts 1, and the
     * atom's double bond in the ring (pi) 1 more
     */
    private static int bondOrderSum(MolAtom a, int pi) {
        int sum = 0;
        boolean aromatic = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            int type = a.getBond(k).getType();
            aromatic |= type == 4;
            // Any type other than double or triple, aromatic included, counts 1.
            sum += type == 2 || type == 3 ? type : 1;
        }
        return sum + (aromatic ? pi : 0);
    }

    /**
     * Returns the ring double bond count that the aromatic atom has room for.
     *
     * @return 1 if the aromatic atom, with the given hydrogen count, has room for a ring double
     * bond in Kekulé form (benzene c, pyridine n), otherwise 0 (pyrrole [nH], furan o)
     */
    private static int piElectrons(MolAtom a, int hydrogens) {
        int valence = usualValence(a);
        // A trivalent atom with two aromatic bonds has room 3 - 2 - 0 = 1 without hydrogen, but 0
        // with one hydrogen.
        return valence >= 0 && valence - bondOrderSum(a, 0) - hydrogens >= 1 ? 1 : 0;
    }

    /**
     * Returns the usual valence of the atom for its element and charge.
     *
     * @return the usual valence of the atom (its valence electrons less its charge, or 8 less
     * that beyond 4), or -1 if the element has none here
     */
    private static int usualValence(MolAtom a) {
        int electrons = valenceElectrons(a.getAtno());
        // Electrons less charge must stay within 0 to 8 to give a usual valence.
        if (electrons < 0 || electrons - a.getCharge() < 0 || electrons - a.getCharge() > 8) {
            return -1;
        }
        electrons -= a.getCharge();
        // 5 electrons with charge 0 give 8 - 5 = 3, with charge +1 give 4, and 3 electrons give 3.
        return electrons <= 4 ? electrons : 8 - electrons;
    }
}
