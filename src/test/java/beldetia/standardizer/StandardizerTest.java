package beldetia.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Standardization of reactants (-S): action lists from a string or a file.
 */
class StandardizerTest {

    @TempDir
    Path dir;

    @Test
    void actionsChangeTheMoleculeInPlace() throws Exception {
        Molecule mol = MolImporter.importMol("CC1=CC=CC=C1");
        mol.setProperty("ID", "toluene");
        new Standardizer("aromatize..addExplicitH").standardize(mol);
        assertEquals(15, mol.getAtomCount());
        assertEquals("toluene", mol.getPropertyObject("ID"));
        assertEquals("C(c1c(c(c(c(c1[H])[H])[H])[H])[H])([H])([H])[H]", MolExporter.exportToFormat(mol, "smiles"));

        Standardizer back = new Standardizer("removeexplicith\ndearomatize");
        back.standardize(mol);
        assertEquals(7, mol.getAtomCount());
        assertTrue(MolExporter.exportToFormat(mol, "smiles").contains("="));
    }

    @Test
    void fileGivesTheSameResultAsTheString() throws Exception {
        File file = Files.writeString(dir.resolve("std.txt"), "aromatize\nclearstereo\n").toFile();
        Molecule fromFile = MolImporter.importMol("C[C@H](O)C1=CC=CC=C1");
        Molecule fromString = fromFile.clone();
        new Standardizer(file).standardize(fromFile);
        new Standardizer("aromatize..clearstereo").standardize(fromString);
        assertEquals(MolExporter.exportToFormat(fromString, "smiles"), MolExporter.exportToFormat(fromFile, "smiles"));
        assertEquals("CC(O)c1ccccc1", MolExporter.exportToFormat(fromFile, "smiles"));
    }

    @Test
    void unknownActionIsNamed() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new Standardizer("aromatize..Neutralize"));
        assertTrue(e.getMessage().contains("Neutralize"), e.getMessage());
    }
}
