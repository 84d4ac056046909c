/*
 * Base for record-based text import. The reader reads one record ahead through next(), so
 * createMol() can return an empty RxnMolecule or Molecule of the right kind before readMol()
 * copies the parsed record into the caller's molecule. pending and error carry that look-ahead
 * between the two calls, and readMol() always clears them, so each record is handed out once.
 * Subclasses read lines through readLine(), readNonBlankLine() and a one-line pushBack().
 */
package beldetia.formats;

import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Base of the own text import modules: reads the next record ahead, so that
 * {@link #createMol()} knows whether it is a reaction.
 */
abstract class RecordImport extends MolImportModule {

    LineNumberReader in;
    private String pushedBack;
    private Molecule pending;
    private IOException error;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        in = new LineNumberReader(new InputStreamReader(is, is.getEncoding()));
    }

    /**
     * Reads the next record.
     *
     * @return the next record, null at the end
     */
    abstract Molecule next() throws IOException;

    String readLine() throws IOException {
        // A pushed-back line is returned before the reader is read again; clearing it right after
        // makes it count only once.
        String line = pushedBack != null ? pushedBack : in.readLine();
        pushedBack = null;
        return line;
    }

    /**
     * Reads the next line that is not blank.
     *
     * @return the next line that is not blank, null at the end
     */
    String readNonBlankLine() throws IOException {
        String line;
        do {
            line = readLine();
        } while (line != null && line.isBlank());
        return line;
    }

    /**
     * Only one line is held, so a second call before readLine() replaces the first.
     */
    void pushBack(String line) {
        pushedBack = line;
    }

    @Override
    public Molecule createMol() {
        // Runs next() only when no record or error is waiting, so repeated createMol() calls do
        // not skip records.
        if (pending == null && error == null) {
            try {
                pending = next();
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                // MolFormatException is an IOException, so readMol() rethrows unchecked parse
                // errors like read errors. They are tagged with the reader's current line, which
                // after look-ahead or push-back may lie past the record's start.
                error = new MolFormatException(e.getMessage() + " (line " + in.getLineNumber() + ")", e);
            }
        }
        return pending instanceof RxnMolecule ? new RxnMolecule() : new Molecule();
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        createMol();
        IOException e = error;
        Molecule p = pending;
        error = null;
        pending = null;
        if (e != null) {
            throw e;
        } else if (p == null) {
            return false;
        }
        m.clonecopy(p);
        return true;
    }

    @Override
    public int getLineCount() {
        return in.getLineNumber();
    }
}
