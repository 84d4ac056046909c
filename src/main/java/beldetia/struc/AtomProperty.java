/*
 * Named value sets for atom properties. The Radical ordinal equals the number of unpaired
 * electrons.
 */
package beldetia.struc;

/**
 * Atom properties with named values.
 */
public interface AtomProperty {

    /** Radical state of an atom, by its number of unpaired electrons. */
    enum Radical {
        NO_RADICAL, MONOVALENT, DIVALENT, TRIVALENT
    }
}
