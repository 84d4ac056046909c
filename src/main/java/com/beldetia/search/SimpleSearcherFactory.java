/*
 * Builds SimpleSearcher instances that convert the caller's molecules to CDK containers and run
 * CDK's matchers on them. A searcher keeps the query, the target and a hit iterator that it builds
 * lazily. The first findNextHit after a change converts and aromatizes the target, then either
 * requires an exact identity between query and target or runs a substructure match, depending on
 * the search type. Each CDK atom mapping becomes a SearchHit, and atoms added to the working copy
 * as explicit hydrogens are reported as negative indices of their neighbour.
 */
package com.beldetia.search;

import beldetia.formats.CdkConverter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Creates searchers over CDK. They work on aromatized copies: the caller's molecules are
 * never changed.
 */
public class SimpleSearcherFactory {

    /**
     * Identity: element, charge, implicit hydrogen count, mass number and pseudo atom label.
     */
    private static final AtomMatcher SAME_ATOM = new AtomMatcher() {
        // Each property is compared with Objects.equals, so an unset value matches only another
        // unset value; for example, a carbon with no implicit hydrogen count set never matches a
        // carbon with a count of 3.
        @Override
        public boolean matches(IAtom a, IAtom b) {
            return Objects.equals(a.getAtomicNumber(), b.getAtomicNumber())
                    && Objects.equals(a.getFormalCharge(), b.getFormalCharge())
                    && Objects.equals(a.getImplicitHydrogenCount(), b.getImplicitHydrogenCount())
                    && Objects.equals(a.getMassNumber(), b.getMassNumber())
                    && Objects.equals(label(a), label(b));
        }
    };

    private SimpleSearcherFactory() {
    }

    /**
     * Creates a searcher that aromatizes query and target.
     *
     * @param method how query and target are aromatized
     * @param options the search options, copied
     * @return a new searcher
     */
    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method, MolSearchOptions options) {
        // A new options object of the same search type receives a copy of the caller's settings,
        // so the searcher holds its own instance and the caller's object is not shared.
        MolSearchOptions copy = new MolSearchOptions(options.getSearchType());
        options.clonecopy(copy);
        return new Searcher(copy);
    }

    private static String label(IAtom atom) {
        // AtomRef.deref unwraps an atom reference, so a pseudo atom is found even when it is
        // reached through a wrapper; every other atom gives null, which is the value the callers
        // test for.
        return AtomRef.deref(atom) instanceof IPseudoAtom p ? p.getLabel() : null;
    }

    /**
     * Marks rings and aromatizes a container in place as {@link CdkConverter#aromatize} does. A
     * structure that cannot be kekulized keeps its aromatic bonds as given.
     */
    private static IAtomContainer aromatize(IAtomContainer c) {
        // Ring atoms and bonds are flagged before CdkConverter.aromatize runs; the container is
        // changed in place and also returned, so calls can be nested as they are in search.
        Cycles.markRingAtomsAndBonds(c);
        try {
            CdkConverter.aromatize(c);
        } catch (CDKException e) {
            // aromaticity stays as read
        }
        return c;
    }

    /**
     * Query molecules with query atoms or bonds (read from SMARTS) are matched as written.
     * Other ones are aromatized and match by element, aromaticity, bond order (a single bond
     * also an aromatic one), mass number and charge when given; pseudo atoms match any atom (but
     * the molfile's Q, A and QH, see {@link CdkConverter#atomExpr}).
     */
    private static IAtomContainer substructureQuery(Molecule mol) {
        // When the converted container is a QueryAtomContainer, the molecule is converted again
        // with the second argument set to true, and that result is returned without aromatization
        // or the steps below.
        IAtomContainer c = CdkConverter.toCdk(mol);
        if (c instanceof QueryAtomContainer) {
            return CdkConverter.toCdk(mol, true);
        }
        aromatize(c);
        // Formal charge is not among these expression types, so the loop below adds it per atom;
        // without that step a charged query atom would also match neutral target atoms.
        QueryAtomContainer q = QueryAtomContainer.create(c, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER, Expr.Type.ISOTOPE);
        // Atoms are walked by index, which relies on toCdk keeping the atom order of mol, so that
        // index i names the same atom in mol, c and q.
        for (int i = 0; i < c.getAtomCount(); i++) {
            // deref gives the QueryAtom behind the container's atom, so its expression can be
            // replaced or extended in place.
            QueryAtom qa = (QueryAtom) AtomRef.deref(q.getAtom(i));
            // A pseudo atom gets the expression that CdkConverter.atomExpr builds from the
            // original atom, which replaces the expression built above instead of extending it.
            if (label(c.getAtom(i)) != null) {
                qa.setExpression(CdkConverter.atomExpr(mol.getAtom(i)));
            } else if (mol.getAtom(i).getCharge() != 0) {
                qa.getExpression().and(new Expr(Expr.Type.FORMAL_CHARGE, mol.getAtom(i).getCharge()));
            }
        }
        return q;
    }

    /**
     * Holds the query and target as the caller gave them, work as the converted target of the
     * current search, which may have hydrogens added, and hits as the pending iterator, null
     * whenever a new search is due.
     */
    private static final class Searcher implements SimpleSearcher {

        private final MolSearchOptions options;
        private Molecule query;
        private Molecule target;
        private IAtomContainer work;
        private Iterator<int[]> hits;

        Searcher(MolSearchOptions options) {
            this.options = options;
        }

        @Override
        public void setQuery(Molecule query) {
            this.query = query;
            // Dropping the iterator makes the next findNextHit run a fresh search with the new
            // query; work keeps its old content until then.
            hits = null;
        }

        @Override
        public void setTarget(Molecule target) {
            this.target = target;
            hits = null;
        }

        @Override
        public SearchHit findNextHit() throws SearchException {
            // A null iterator means that no search has run since the last change, so the search
            // runs here lazily, once for each query and target pair.
            if (hits == null) {
                if (query == null || target == null) {
                    throw new SearchException("Query and target must be set.");
                }
                try {
                    hits = search();
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException thrown while converting or matching is rethrown
                    // as the checked SearchException that the interface declares, keeping the
                    // original as its cause.
                    throw new SearchException(e.getMessage(), e);
                }
            }
            // Once the iterator is exhausted it stays that way, so further calls keep returning
            // null until a query or target is set again.
            if (!hits.hasNext()) {
                return null;
            }
            // The mapping is cloned before any index is rewritten, so the array held by the
            // iterator is left unchanged.
            int[] hit = hits.next().clone();
            for (int i = 0; i < hit.length; i++) {
                // a hydrogen added to the working copy stands for an implicit one of its neighbour
                if (hit[i] >= target.getAtomCount()) {
                    // Indices at or past the target's atom count are taken to be added hydrogens,
                    // and the first neighbour of such a hydrogen in work is its parent atom.
                    int parent = work.indexOf(work.getConnectedAtomsList(work.getAtom(hit[i])).get(0));
                    // The parent's index is negated so that it cannot be mistaken for a real atom
                    // index; since -0 equals 0, parent 0 is written as Integer.MIN_VALUE instead,
                    // and a hydrogen on atom 3 becomes -3.
                    hit[i] = parent == 0 ? Integer.MIN_VALUE : -parent;
                }
            }
            return new SearchHit(hit);
        }

        private Iterator<int[]> search() {
            // The target is converted afresh for every search because the steps below aromatize it
            // and may add hydrogens, and those changes must not carry over from one search to the
            // next.
            work = CdkConverter.toCdk(target, false);
            Mappings mappings;
            // Search type 5 takes the identity branch below; every other search type runs a
            // substructure search.
            if (options.getSearchType() == 5) {
                aromatize(work);
                // The query is converted and aromatized the same way as the target, so both sides
                // share one aromaticity model before atoms are compared with SAME_ATOM and bonds
                // by strict order.
                IAtomContainer q = aromatize(CdkConverter.toCdk(query, false));
                // a match checks the stereo of the query only: that of the target must hold in the query too
                boolean both = VentoFoggia.findIdentical(work, SAME_ATOM, BondMatcher.forStrictOrder()).matches(q);
                // Query-to-target mappings are kept only when the reverse check also succeeded;
                // when it failed, the filter drops every mapping and the searcher reports no hits.
                mappings = VentoFoggia.findIdentical(q, SAME_ATOM, BondMatcher.forStrictOrder()).matchAll(work)
                        .filter(m -> both);
            } else {
                // The substructure query is built from the caller's query molecule, independently
                // of work.
                IAtomContainer q = substructureQuery(query);
                // A single hydrogen atom in the query is enough to make every implicit hydrogen of
                // the target explicit, so the loop breaks after the first one; without one, work
                // keeps implicit hydrogens and every hit index stays below the target's atom
                // count.
                for (int i = 0; i < query.getAtomCount(); i++) {
                    // query hydrogens match only hydrogen atoms: make the implicit ones atoms
                    if (query.getAtom(i).getAtno() == 1) {
                        AtomContainerManipulator.convertImplicitToExplicitHydrogens(work);
                        break;
                    }
                }
                // Aromatization runs after any hydrogens are added, on the same container that is
                // then matched.
                aromatize(work);
                mappings = Pattern.findSubstructure(q).matchAll(work);
                if (query.getPropertyObject(CdkConverter.COMPONENT_GROUP) != null && !ConnectivityChecker.isConnected(q)) {
                    // one connected part of the target holds a component group, e.g. ([C:1]=[CH2:2].[C:3]=[CH2:4]);
                    // other templates of several parts (a salt in an rxn file) may match several parts
                    int[] part = new ConnectedComponents(GraphUtil.toAdjList(work)).components();
                    // part gives the component number of each target atom, and a mapping survives
                    // only if all its atoms share one component; atoms in components 0, 0 and 1
                    // count as two, so that mapping is dropped.
                    mappings = mappings.filter(m -> Arrays.stream(m).map(i -> part[i]).distinct().count() == 1);
                }
            }
            // Unless the search is order sensitive, mappings that cover the same set of target
            // atoms are reduced to one, so a benzene query gives one hit per matching target ring
            // instead of one per symmetric mapping.
            return (options.isOrderSensitiveSearch() ? mappings : mappings.uniqueAtoms()).iterator();
        }
    }
}
