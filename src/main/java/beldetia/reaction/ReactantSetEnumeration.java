package beldetia.reaction;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

/**
 * Enumerates reactant sets
 */
@PublicApi
@Deprecated(forRemoval = true)
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
public interface ReactantSetEnumeration {

    /**
     * Returns whether there is one more reactant set to enumerate
     */
    boolean hasNext();
    /**
     * Returns the next reactant set of the enumeration
     */
    Molecule[] next();

    /**
     * Returns the progress of the enumeration from 0.0 (start) to 1.0 (end)
     */
    double getProgress();
}
