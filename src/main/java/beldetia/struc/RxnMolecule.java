/*
 * Holds a reaction as three component lists indexed by the side constants. addComponent is the
 * only path that fills them, and it makes the reaction each component's parent. copyParts gives a
 * copy its own lists of cloned components, while takeParts moves another reaction's components
 * into this one.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reaction: its components are molecules on three sides, reactants (0), products (1) and
 * agents (2). Every reaction read from a file is one. The reaction has its own properties.
 */
public class RxnMolecule extends Molecule {

    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    /**
     * The outer list always has exactly three entries, so a side outside 0 to 2 fails in List.get
     * with IndexOutOfBoundsException; only the inner lists grow.
     */
    private List<List<Molecule>> sides = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /**
     * Returns the argument when it is a reaction, otherwise null.
     */
    public static RxnMolecule getReaction(Molecule mol) {
        return mol instanceof RxnMolecule r ? r : null;
    }

    /**
     * Adds a component on the side and makes this reaction its parent.
     */
    public void addComponent(Molecule m, int side) {
        m.parent = this;
        sides.get(side).add(m);
    }

    public int getComponentCount(int side) {
        return sides.get(side).size();
    }

    public Molecule getComponent(int side, int i) {
        return sides.get(side).get(i);
    }

    /**
     * Returns the reactants, a new array.
     */
    public Molecule[] getReactants() {
        return sides.get(REACTANTS).toArray(new Molecule[0]);
    }

    /**
     * Returns the products, a new array.
     */
    public Molecule[] getProducts() {
        return sides.get(PRODUCTS).toArray(new Molecule[0]);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    /**
     * Returns the geometric centre of a component, a new point.
     */
    public DPoint3 getCenter(int side, int i) {
        return getComponent(side, i).calcCenter();
    }

    /**
     * Returns true when no component has atoms.
     */
    @Override
    public boolean isEmpty() {
        // A reaction with no components at all also counts as empty, because allMatch is true on
        // an empty stream.
        return sides.stream().flatMap(List::stream).allMatch(Molecule::isEmpty);
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    @Override
    public RxnMolecule clone() {
        return (RxnMolecule) super.clone();
    }

    @Override
    void copyParts(Map<Object, Object> map) {
        super.copyParts(map);
        // Keeps the lists the field held on entry and builds fresh ones, so the clones go into
        // lists owned by this copy alone, each re-parented to it by addComponent.
        List<List<Molecule>> old = sides;
        sides = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int s = 0; s < old.size(); s++) {
            for (Molecule m : old.get(s)) {
                addComponent(m.clone(), s);
            }
        }
    }

    @Override
    void takeParts(MoleculeGraph c) {
        super.takeParts(c);
        sides = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int s = 0; s < 3; s++) {
            // c must be a RxnMolecule or the cast throws ClassCastException; its components are
            // taken by reference, not cloned, and re-parented here while c's lists still hold
            // them.
            for (Molecule m : ((RxnMolecule) c).sides.get(s)) {
                addComponent(m, s);
            }
        }
    }
}
