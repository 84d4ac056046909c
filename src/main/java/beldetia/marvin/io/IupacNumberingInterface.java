package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Service that gives atoms their IUPAC locants.
 */
public interface IupacNumberingInterface {

    /**
     * Returns the IUPAC locants of the atoms of a molecule.
     *
     * @return the locant label of each atom, by atom index
     */
    String[] numberMolecule(Molecule m);
}
