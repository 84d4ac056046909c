/*
 * Defines the life cycle of an import module: set the options, bind the module to a
 * MolInputStream, then read records one by one into molecules that the module creates. A single
 * MRecord follows the same path after its text is re-encoded into an in-memory stream.
 * readDocument is built on createMol and readMol, so a subclass that implements only those still
 * reads documents.
 */
package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base of import modules. Use: {@link #setOptions}, {@link #initMolImport(MolInputStream)},
 * then {@link #createMol()} and {@link #readMol} for each record until readMol returns false.
 */
public abstract class MolImportModule {

    /**
     * Sets import options; this base knows none.
     * @throws IllegalArgumentException for an unknown option
     */
    public void setOptions(String options) throws IllegalArgumentException {
        // Null and empty both mean no options. Anything else is rejected here, so a subclass that
        // accepts options has to override this.
        if (options != null && !options.isEmpty()) {
            throw new IllegalArgumentException("Unknown import option: " + options);
        }
    }

    /**
     * Starts reading a stream.
     */
    public abstract void initMolImport(MolInputStream is) throws IOException;

    /**
     * Starts reading one record.
     * @param fname the file name, or null
     */
    public void initMolImport(MRecord record, String fname) throws IOException {
        // The text is encoded with the record's charset, or UTF-8 when it has none, and the same
        // name is passed to the stream so that decoding matches. An unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        String enc = record.getEncoding() != null ? record.getEncoding() : StandardCharsets.UTF_8.name();
        initMolImport(new MolInputStream(new ByteArrayInputStream(record.getString().getBytes(enc)),
                record.getFormat(), enc, fname));
    }

    /**
     * Creates the molecule that the next record is read into.
     *
     * @return an empty molecule of the class the next record needs
     */
    public Molecule createMol() {
        // readDocument also calls this, so an override that returns a Molecule subclass applies to
        // document reading too.
        return new Molecule();
    }

    /**
     * Reads the next record into the molecule.
     * @return false at the end
     */
    public abstract boolean readMol(Molecule m) throws IOException;

    /**
     * Returns whether the module reads whole documents.
     *
     * @return true when the module reads whole documents with {@link #readDocument}
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads the next record as a document.
     * @param doc a document to reuse, or null
     * @return the document, null at the end
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        Molecule m = createMol();
        // Each call builds a new MDocument around a freshly created molecule; the end of the input
        // gives null.
        return readMol(m) ? new MDocument(m) : null;
    }

    /**
     * Returns how many lines the module has read.
     *
     * @return the number of lines read so far
     */
    public abstract int getLineCount();
}
