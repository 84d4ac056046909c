/*
 * Reads molecules record by record from a byte stream that is wrapped in a MolInputStream and
 * handed to an MRecordImporter, which both methods share. Parse failures become IOException, so
 * callers handle one exception type.
 */
package beldetia.calculations.clean;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class UserTemplateIterator implements MoleculeIterator {

    private final MolInputStream inputStream;
    private final MRecordImporter importer;

    public UserTemplateIterator(InputStream is) throws IOException {
        inputStream = new MolInputStream(is);
        importer = new MRecordImporter(inputStream, null);
    }

    @Override
    public Molecule next() throws IOException {
        Molecule m = importer.createMol();
        try {
            return importer.readMol(m);
        } catch (MRecordParseException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean skip() throws IOException {
        try {
            // Returns false when skipRecord yields null, so a false result means no record was
            // skipped.
            return importer.skipRecord() != null;
        } catch (MRecordParseException e) {
            throw new IOException(e);
        }
    }
}
