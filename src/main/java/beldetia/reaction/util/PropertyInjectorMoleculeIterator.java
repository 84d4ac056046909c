package beldetia.reaction.util;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

/**
 * An iterator for solely modifying a molecule by assigning a property name and a property value
 * during the iteration of the molecules coming from the given iterator.
 */
public final class PropertyInjectorMoleculeIterator implements MoleculeIterator, SizedIterator<Molecule> {

    private final SizedIterator<Molecule> iterator;

    private final String propertyName;

    private final String propertyValue;

    /**
     * Starts at 1, and each non-null molecule advances it.
     */
    private long counter = 1L;

    private final boolean addCountToPropertyValue;

    /**
     * Constructs a new iterator that adds a property with a given name and value to each molecule.
     * If {@code addCountToPropertyValue} is set {@code true}, numbers of consecutive molecules are added to the
     * property value, otherwise the property of each molecule will have the same value.
     */
    public PropertyInjectorMoleculeIterator(SizedIterator<Molecule> iterator, String propertyName, String propertyValue, boolean addCountToPropertyValue) {
        this.iterator = iterator;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.addCountToPropertyValue = addCountToPropertyValue;
    }

    /**
     * Return the current molecule and set a property with the name and value given in construction.
     */
    @Override
    public Molecule next() {
        final Molecule mol = iterator.next();
        if (mol != null) {
            // With value "batch" the molecules get "batch1", "batch2" and so on. A null element
            // passes through unchanged and uses no number.
            mol.setProperty(propertyName, propertyValue + (addCountToPropertyValue ? String.valueOf(counter) : ""));
            counter++;
        }
        return mol;
    }

    /**
     * Returns true if the underlying iterator has more molecules.
     */
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Always returns null.
     */
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    @Deprecated(forRemoval = true)
    public Throwable getThrowable() {
        return null;
    }

    public double estimateProgress() {
        // Reports 0 when the size is unknown.
        return iterator.size().ratioOf(counter).orElse(0D);
    }

    @Override
    public SizeEstimate size() {
        return iterator.size();
    }
}
