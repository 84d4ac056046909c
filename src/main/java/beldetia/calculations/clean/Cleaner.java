package beldetia.calculations.clean;

import beldetia.formats.CdkConverter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * 2D layout of molecules and reactions.
 */
public final class Cleaner {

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
        List<Molecule> mols = new ArrayList<>();
        List<IAtomContainer> cdks = new ArrayList<>();
        try {
            if (mol instanceof RxnMolecule rxn) {
                IReaction r = CdkConverter.toCdk(rxn);
                new StructureDiagramGenerator().generateCoordinates(r);
                for (int side = 0; side < 3; side++) {
                    for (int i = 0; i < rxn.getComponentCount(side); i++) {
                        mols.add(rxn.getComponent(side, i));
                    }
                }
                r.getReactants().atomContainers().forEach(cdks::add);
                r.getProducts().atomContainers().forEach(cdks::add);
                r.getAgents().atomContainers().forEach(cdks::add);
            } else {
                IAtomContainer c = CdkConverter.toCdk(mol);
                new StructureDiagramGenerator().generateCoordinates(c);
                mols.add(mol);
                cdks.add(c);
            }
        } catch (CDKException e) {
            throw new IllegalStateException("Cannot clean the structure: " + e.getMessage(), e);
        }
        for (int i = 0; i < mols.size(); i++) {
            Molecule m = mols.get(i);
            IAtomContainer c = cdks.get(i);
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(j);
                a.setLocation(new DPoint3(c.getAtom(j).getPoint2d().x, c.getAtom(j).getPoint2d().y, 0));
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                IBond.Display d = c.getBond(j).getDisplay();
                boolean narrowAtEnd = d == IBond.Display.WedgeEnd || d == IBond.Display.WedgedHashEnd;
                if (CdkConverter.wedge(d) != 0 && narrowAtEnd == (c.indexOf(c.getBond(j).getBegin()) == m.indexOf(b.getAtom1()))) {
                    b.swap();
                }
                b.setFlags(b.getFlags() & ~MolBond.STEREO1_MASK | CdkConverter.wedge(d));
            }
            m.setDim(2);
        }
        mol.setDim(2);
    }
}
