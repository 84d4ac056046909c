/*
 * Converts a molecule to SKC bytes. The molecule is first prepared by preconvert, then written by
 * SkcExportHelper, whose returned stream must be a ByteArrayOutputStream for the cast to succeed.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

public class SkcExport extends MolExportModule {


    public SkcExport() {
    }

    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol, false);
        ByteArrayOutputStream os = (ByteArrayOutputStream) new SkcExportHelper().write(mol);
        return os.toByteArray();
    }


}
