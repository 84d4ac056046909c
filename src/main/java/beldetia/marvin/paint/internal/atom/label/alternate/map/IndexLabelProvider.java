/*
 * Builds the text label shown for an atom's number in its molecule graph. The label is either the
 * atom's position index, which is 1-based unless zero-based indexing is enabled, or an IUPAC
 * number from the first service-loaded numberer that is not marked Experimental. The graph and its
 * grinvCC value are cached. getLabel compares them on each call and clears the cached IUPAC
 * numbers when either differs. IUPAC numbers are then computed lazily and reused while the graph
 * stays unchanged. The setters take effect on the next getLabel call.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.io.IupacNumberingInterface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import com.beldetia.common.annotations.Experimental;

import java.util.List;
import java.util.ServiceLoader;

public class IndexLabelProvider {

    /**
     * Only this atomNumberingType value selects IUPAC numbering; every other value, including the
     * default 0, gives positional numbers.
     */
    private static final int ATOM_NUMBERING_IUPAC = 2;
    private static final String EMPTY_TEXT = "";

    private MoleculeGraph moleculeGraph;
    private boolean zeroBasedAtomIndexing;

    private int atomNumberingType;
    private long grinvcc;

    /**
     * Providers whose class carries Experimental are filtered out before they are instantiated.
     * The list is built once when the class is loaded, and only its first entry is ever used.
     */
    private static final List<IupacNumberingInterface> iupacNumberingService = ServiceLoader.load(IupacNumberingInterface.class, IndexLabelProvider.class.getClassLoader()).
            stream().filter(provider -> !provider.type().isAnnotationPresent(Experimental.class)).
            map(ServiceLoader.Provider::get).
            toList();

    /**
     * A null value means the numbers have not been computed yet for the current graph state, or
     * the last attempt failed.
     */
    private String[] iupacIndices = null;


    public IndexLabelProvider(MoleculeGraph moleculeGraph) {
        setMoleculeGraph(moleculeGraph);
    }

    private void setMoleculeGraph(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;
        // The grinvCC snapshot lets hasChanged detect edits to the same graph object, not just a
        // switch to another graph.
        this.grinvcc = moleculeGraph.getGrinvCC();
        this.iupacIndices = null;
    }


    private boolean hasChanged(MoleculeGraph moleculeGraph) {
        return this.moleculeGraph != moleculeGraph || this.grinvcc != moleculeGraph.getGrinvCC();
    }

    public String getLabel(MolAtom atom) {
        if(hasChanged(atom.getParent())) {
            setMoleculeGraph(atom.getParent());
        }
        if(isIupacNumbering()) {
            // The numbering runs only while the cache is null. A failed calculation leaves it
            // null, so it is retried on the next call.
            if(isIupacPrecondition()) {
                calculateIupacNumbering();
            }
            return getIupacAtomNumbering(atom);
        }
        return getCxnAtomNumbering(atom);
    }

    /**
     * Any failure yields an empty label, for example a null cache or an index past the array's
     * end. That includes the empty array returned when no numberer exists.
     */
    private String getIupacAtomNumbering(MolAtom atom) {
        try {
            int atomIndex = moleculeGraph.indexOf(atom);
            return iupacIndices[atomIndex];
        } catch(Exception e) {
            // don't care
            return EMPTY_TEXT;
        }
    }

    private String getCxnAtomNumbering(MolAtom atom) {
        int index = moleculeGraph.indexOf(atom);
        // For example, an atom at index 4 shows "5" by default and "4" with zero-based indexing
        // enabled.
        int visibleIndex = index + getIndexOffset();
        return String.valueOf(visibleIndex);
    }

    private boolean isIupacPrecondition() {
        return this.iupacIndices == null;
    }

    private void calculateIupacNumbering() {
        try {
            if(moleculeGraph instanceof Molecule) {
                iupacIndices = calculateIupacNumbering((Molecule) moleculeGraph);
            } else if(moleculeGraph instanceof SelectionMolecule) {
                Molecule molecule = new Molecule();
                MoleculeGraph clonedMolecule = moleculeGraph.clone();
                for(MolAtom atom : clonedMolecule.getAtomArray()) {
                    molecule.add(atom);
                }
                for(MolBond bond : clonedMolecule.getBondArray()) {
                    molecule.add(bond);
                }
                iupacIndices = calculateIupacNumbering(molecule);
            }
        } catch(Exception e) {
            // numbering stays unset if it cannot be calculated
        }
    }

    private String[] calculateIupacNumbering(Molecule m) {
        IupacNumberingInterface iupacNumberer = getIupacNumberingImpl();
        // With no provider the result is an empty array, so every IUPAC label stays empty until
        // the graph changes.
        return null != iupacNumberer ? iupacNumberer.numberMolecule(m) : new String[0];
    }

    private IupacNumberingInterface getIupacNumberingImpl() {
        return iupacNumberingService.size() > 0 ? iupacNumberingService.get(0) : null;
    }

    public void setZeroBasedAtomIndexingEnabled(boolean enabled) {
        this.zeroBasedAtomIndexing = enabled;
    }

    public void setAtomNumberingType(int type) {
        this.atomNumberingType = type;
    }

    private boolean isIupacNumbering() {
        return atomNumberingType == ATOM_NUMBERING_IUPAC;
    }

    private int getIndexOffset() {
        return zeroBasedAtomIndexing ? 0 : 1;
    }
}
