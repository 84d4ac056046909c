/*
 * Lays out a molecule, or each component of a reaction, with the CDK structure diagram generator,
 * then copies the coordinates and wedges back into the model. The model is converted to CDK, and
 * query containers are swapped for plain ones the generator accepts. The CDK atoms and bonds of
 * each component are captured before the layout; afterwards atom j of each component takes the
 * point of captured atom j. Reactions are then respaced by arrange, which reads only the model
 * coordinates just written.
 */
package beldetia.calculations.clean;

import beldetia.formats.CdkConverter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * 2D layout of molecules and reactions.
 */
public final class Cleaner {

    /** Space between the components of a reaction, in bond lengths of the layout. */
    private static final double GAP = 2 * 1.5;

    private Cleaner() {
    }

    /**
     * Gives the molecule (for a reaction: its components) 2D coordinates in place and sets its
     * dimension to 2.
     * @param dim must be 2
     * @param opts layout options, null for the defaults
     */
    public static void clean(Molecule mol, int dim, String opts) {
        if (dim != 2) {
            throw new IllegalArgumentException("Only 2D cleaning is supported, not " + dim + "D");
        }
        // mols and cdks are paired by index, so components must be added to both lists in the same
        // order.
        List<Molecule> mols = new ArrayList<>();
        List<IAtomContainer> cdks = new ArrayList<>();
        IReaction r = null;
        if (mol instanceof RxnMolecule rxn) {
            r = CdkConverter.toCdk(rxn);
            for (int side = 0; side < 3; side++) {
                IAtomContainerSet set = CdkConverter.side(r, side);
                for (int i = 0; i < rxn.getComponentCount(side); i++) {
                    mols.add(rxn.getComponent(side, i));
                    // The replacement keeps the container at the same index in its set, so the
                    // i-th container of a side is still the i-th component.
                    set.replaceAtomContainer(i, layoutable(rxn.getComponent(side, i), set.getAtomContainer(i)));
                }
            }
            r.getReactants().atomContainers().forEach(cdks::add);
            r.getProducts().atomContainers().forEach(cdks::add);
            r.getAgents().atomContainers().forEach(cdks::add);
        } else {
            mols.add(mol);
            cdks.add(layoutable(mol, CdkConverter.toCdk(mol)));
        }
        // the layout of a reaction may regroup its containers: keep the atoms and bonds themselves
        List<IAtom[]> atoms = new ArrayList<>();
        List<IBond[]> bonds = new ArrayList<>();
        for (IAtomContainer c : cdks) {
            // deref strips reference wrappers, so the arrays hold the underlying atom and bond
            // objects, which still carry the new points after the layout.
            IAtom[] a = new IAtom[c.getAtomCount()];
            IBond[] b = new IBond[c.getBondCount()];
            for (int j = 0; j < a.length; j++) {
                a[j] = AtomRef.deref(c.getAtom(j));
            }
            for (int j = 0; j < b.length; j++) {
                b[j] = BondRef.deref(c.getBond(j));
            }
            atoms.add(a);
            bonds.add(b);
        }
        try {
            if (r != null) {
                // A reaction is laid out as a whole, so the generator places all its containers in
                // one call; a single molecule uses its one container.
                new StructureDiagramGenerator().generateCoordinates(r);
            } else {
                new StructureDiagramGenerator().generateCoordinates(cdks.get(0));
            }
        } catch (CDKException e) {
            // The CDK failure is rethrown unchecked with its cause kept; the model has not changed
            // yet at this point, because coordinates are copied only after the layout succeeds.
            throw new IllegalStateException("Cannot clean the structure: " + e.getMessage(), e);
        }
        for (int i = 0; i < mols.size(); i++) {
            Molecule m = mols.get(i);
            IAtom[] a = atoms.get(i);
            for (int j = 0; j < a.length; j++) {
                // z is set to 0 for the planar layout. This relies on atom j of the component
                // being atom j of its container, which holds for both toCdk and layoutable.
                m.getAtom(j).setLocation(new DPoint3(a[j].getPoint2d().x, a[j].getPoint2d().y, 0));
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                IBond.Display d = bonds.get(i)[j].getDisplay();
                // CDK marks the narrow end of a wedge with a Begin or End display, while the model
                // keeps the narrow end at atom1. The bond is swapped when the narrow end is the
                // end atom and the begin atom is atom1, or the other way round. For example,
                // WedgeEnd with begin equal to atom1 swaps.
                boolean narrowAtEnd = d == IBond.Display.WedgeEnd || d == IBond.Display.WedgedHashEnd;
                boolean beginIsAtom1 = AtomRef.deref(bonds.get(i)[j].getBegin()) == a[m.indexOf(b.getAtom1())];
                if (CdkConverter.wedge(d) != 0 && narrowAtEnd == beginIsAtom1) {
                    b.swap();
                }
                // Clears the old stereo bits and sets those of the new display, so a wedge the
                // generator dropped is dropped in the model too; displays that are not wedges give
                // 0.
                b.setFlags(b.getFlags() & ~MolBond.STEREO1_MASK | CdkConverter.wedge(d));
            }
            m.setDim(2);
        }
        if (mol instanceof RxnMolecule rxn) {
            // Runs after every component has its new coordinates, because arrange measures the
            // extent of each one.
            arrange(rxn);
        }
        // For a reaction this sets the dimension of the reaction itself; its components were
        // already set in the loop above.
        mol.setDim(2);
    }

    /**
     * Returns the container to lay out for a molecule: its CDK container, or for a query (SMARTS)
     * container, which the CDK layout cannot take, a plain one of the elements and bond orders.
     */
    private static IAtomContainer layoutable(Molecule m, IAtomContainer c) {
        if (!(c instanceof IQueryAtomContainer)) {
            return c;
        }
        IAtomContainer p = CdkConverter.BUILDER.newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            // Atom numbers outside 1 to 118 become carbon, so the generator always gets a real
            // element; the layout needs only the graph.
            p.newAtom(z >= 1 && z <= 118 ? z : 6, 0);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            // Bond types other than 2 and 3, including the query and aromatic kinds, are laid out
            // as single bonds; atoms are added in the molecule's order, so the indices match.
            p.newBond(p.getAtom(m.indexOf(b.getAtom1())), p.getAtom(m.indexOf(b.getAtom2())),
                    b.getType() == 2 ? IBond.Order.DOUBLE : b.getType() == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
        }
        return p;
    }

    /**
     * Places the components of a laid-out reaction from left to right: the reactants, an arrow
     * gap with the agents above it, the products.
     */
    private static void arrange(RxnMolecule rxn) {
        // x is the left edge for the next component; arrowEnd is the leftmost x at which the
        // products may start.
        double x = 0;
        double arrowEnd = 0;
        for (int side : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
            if (side == RxnMolecule.AGENTS) {
                // Products start at least GAP to the right of the end of the reactants, even when
                // there are no agents; agents wider than the gap push the products further right.
                arrowEnd = x + GAP;
            } else if (side == RxnMolecule.PRODUCTS) {
                x = Math.max(x, arrowEnd);
            }
            for (int i = 0; i < rxn.getComponentCount(side); i++) {
                Molecule m = rxn.getComponent(side, i);
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                for (int j = 0; j < m.getAtomCount(); j++) {
                    minX = Math.min(minX, m.getAtom(j).getX());
                    maxX = Math.max(maxX, m.getAtom(j).getX());
                    minY = Math.min(minY, m.getAtom(j).getY());
                    maxY = Math.max(maxY, m.getAtom(j).getY());
                }
                // Agents are lifted so that their lowest atom sits GAP / 2 above y = 0, above the
                // arrow, while reactants and products are centred on y = 0. For example, an agent
                // spanning y from -1 to 1 is shifted by 1.5 + 1 = 2.5.
                double dy = side == RxnMolecule.AGENTS ? GAP / 2 - minY : -(minY + maxY) / 2;
                for (int j = 0; j < m.getAtomCount(); j++) {
                    // Shifts the component so that its leftmost atom lands on x.
                    m.getAtom(j).setLocation(new DPoint3(m.getAtom(j).getX() - minX + x, m.getAtom(j).getY() + dy, 0));
                }
                // Advances past the component's width plus GAP; an empty component, whose bounds
                // are still the sentinels, takes no space.
                x += m.getAtomCount() == 0 ? 0 : maxX - minX + GAP;
            }
        }
    }
}
