/*
 * Expands a query molecule into a sequence of molecules. setMolecule creates a Markush enumerator
 * for it, and hasNext and next delegate to that enumerator, so setMolecule must be called first;
 * remove does nothing.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.license.HasSpecialLicenseRule;
import beldetia.struc.Molecule;

/**
 * Enumerates the input query molecule.
 */
@HasSpecialLicenseRule
public class SmartsEnumeration implements SmartsEnumerationIface {

    private MolEnumerator me;

    @Override
    public void setMolecule(Molecule m) {
        // enumerator option flags
        MarkushEnumeratorFactory ef = new MarkushEnumeratorFactory(6153);
        // Each call replaces the enumerator, which restarts iteration on the new molecule.
        me = ef.createEnumerator(m);
    }

    @Override
    public boolean hasNext() {
        return me.hasMoreElements();
    }

    @Override
    public Molecule next() {
        return me.nextElement();
    }

    @Override
    public void remove() {
    }
}
