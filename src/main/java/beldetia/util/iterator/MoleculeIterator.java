package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterator over the molecules of an input.
 */
public interface MoleculeIterator extends Iterator<Molecule> {
}
