// Stand-in for com.im.df.api.chem.MarvinStructure of the IJC desktop host (absent): a structure value holding a
// molecule of this toolkit, read from its source text (molfile, SMILES, MRV, ...) on first use.
package com.im.df.api.chem;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class MarvinStructure implements Structure {

    private final String source;
    private Molecule mol;

    public MarvinStructure(String source) {
        this.source = source;
    }

    /**
     * Returns the molecule, read from the source on first use.
     *
     * @throws IllegalArgumentException when the source is no readable structure
     */
    @Override
    public synchronized Molecule getNative() {
        if (mol == null) {
            try {
                mol = MolImporter.importMol(source);
            } catch (MolFormatException e) {
                throw new IllegalArgumentException("Cannot read the structure: " + e.getMessage(), e);
            }
        }
        return mol;
    }
}
