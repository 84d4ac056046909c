package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterator over the molecules of an input.
 */
public interface MoleculeIterator extends Iterator<Molecule> {

    /**
     * @return the part of the input read so far, 0 to 1
     */
    double estimateProgress();

    /**
     * @return the last read error, or null
     */
    Throwable getThrowable();
}
