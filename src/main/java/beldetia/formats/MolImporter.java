/*
 * Reads records lazily. The constructors only wrap the input in a MolInputStream, which detects
 * the format at once, and the first read chooses the import module from that format and starts it.
 * Later reads reuse the module until it reports no more records. The two iterators share this read
 * path and differ only in how an unreadable record reaches the caller. count and the stream
 * position feed the record estimate.
 */
package beldetia.formats;

import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.importer.ImageImportModule;
import beldetia.marvin.io.image.recordreader.ImageRecordReader;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads molecules and reactions record by record; the format is found from the content.
 * Reactions are read as {@link beldetia.struc.RxnMolecule}s, data fields as properties.
 */
public class MolImporter implements Closeable, Iterable<Molecule> {

    private static final Logger logger = Logger.getLogger(MolImporter.class.getName());
    private final MolInputStream in;
    private final long size;
    private MolImportModule module;
    private boolean unreadable;
    private boolean queryMode;
    private long count;

    /**
     * Opens a file or a URL.
     */
    public MolImporter(String fileName) throws IOException {
        // An existing file, or text that is not a URL, is opened as a file, so a missing path
        // throws FileNotFoundException. Only a URL with a known scheme opens through URI. The size
        // is the file length, which File.length gives as 0 for a URL; that turns the estimate off.
        this(new File(fileName).isFile() || !MFileFormatUtil.isURLOrFileName(fileName) ? new FileInputStream(fileName)
                : URI.create(fileName).toURL().openStream(), fileName, new File(fileName).length());
    }

    public MolImporter(InputStream is) throws IOException {
        // A bare stream has no known size, so estimateNumRecords always returns 0 for it.
        this(is, null, 0);
    }

    private MolImporter(InputStream is, String path, long size) throws IOException {
        in = new MolInputStream(is, null, null, path);
        this.size = size;
    }

    /**
     * Sets the query mode.
     *
     * @param query true to read templates: one-line text as (reaction) SMARTS
     */
    public void setQueryMode(boolean query) {
        queryMode = query;
    }

    /**
     * Does nothing: this importer has no parser threads.
     *
     * @param n the number of parser threads wished; records are read on the calling thread
     */
    public void setThreadCount(int n) {
    }

    /**
     * Reads the next record.
     *
     * @return the next record, null at the end
     * @throws MolFormatException for an unreadable record; the next call goes on after it
     */
    public Molecule read() throws IOException {
        if (module == null) {
            if (unreadable) {
                return null;
            }
            String f = in.getFormat();
            // In query mode, detected SMILES is read as SMARTS and CXSMILES as CXSMARTS; other
            // formats are kept.
            f = !queryMode ? f : f.equals("smiles") ? "smarts" : f.equals("cxsmiles") ? "cxsmarts" : f;
            MFileFormat format = MFileFormatUtil.getFormat(f);
            MolImportModule m = format == null ? null : format.createImportModule();
            // Set before the checks below, so after an unknown format or a failing initMolImport,
            // every later call returns null instead of trying again.
            unreadable = true; // a failure to start reading (a malformed mrv document, a picture) ends the input
            if (m == null) {
                throw new MolFormatException("Cannot read the format " + f);
            }
            // An image module gets the whole image as one record from ImageRecordReader, plus the
            // path, instead of the raw stream.
            if (m instanceof ImageImportModule) {
                m.initMolImport(new ImageRecordReader(in, null).nextRecord(), in.getPath());
            } else {
                m.initMolImport(in);
            }
            module = m;
        }
        Molecule mol = module.createMol();
        // A false result means end of input; module stays set, so further calls keep asking it and
        // return null.
        if (!module.readMol(mol)) {
            return null;
        }
        // Only records actually returned are counted; a readMol that throws adds nothing.
        count++;
        return mol;
    }

    /**
     * Returns the estimated number of records.
     *
     * @return the estimated number of records, from the bytes read per record so far; 0 when
     * unknown
     */
    public long estimateNumRecords() {
        // Scales the records read by the share of bytes consumed. With size 1000, 5 records and 50
        // bytes read, this gives 100, and the result is never below count. Math.max(1, ...) guards
        // the division when no byte has been counted yet.
        return size > 0 && count > 0 ? Math.max(count, Math.round((double) size * count / Math.max(1, in.getPosition()))) : 0;
    }

    /**
     * Returns an iterator over the remaining records.
     *
     * @return an iterator over the remaining records; for an unreadable record next() throws a
     * NoSuchElementException with the cause, and the iteration goes on after it
     */
    public MoleculeIterator getMoleculeIterator() {
        return moleculeIterator(false);
    }

    private MoleculeIterator moleculeIterator(boolean nullForError) {
        return new MoleculeIterator() {
            // next holds one record read ahead by hasNext, error holds the exception of a failed
            // read, and end marks that read returned null.
            private Molecule next;
            private IOException error;
            private boolean end;

            @Override
            public boolean hasNext() {
                // Reads only when nothing is held, so calling hasNext repeatedly takes just one
                // record.
                if (next == null && error == null && !end) {
                    try {
                        next = read();
                        end = next == null;
                    } catch (IOException e) {
                        error = e;
                    }
                }
                return next != null || error != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                } else if (error != null && nullForError) {
                    logger.log(Level.WARNING, "Unreadable record skipped: " + error.getMessage());
                    error = null;
                    return null;
                } else if (error != null) {
                    // NoSuchElementException is unchecked, so the IOException travels as its
                    // cause.
                    NoSuchElementException e = new NoSuchElementException(error.getMessage());
                    e.initCause(error);
                    error = null;
                    throw e;
                }
                Molecule m = next;
                next = null;
                return m;
            }
        };
    }

    /**
     * Returns an iterator over the remaining records that gives null for an unreadable one.
     *
     * @return an iterator over the remaining records; an unreadable record gives null (logged),
     * and the iteration goes on after it
     */
    @Override
    public Iterator<Molecule> iterator() {
        return moleculeIterator(true);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Imports a molecule from text.
     *
     * @return the structure in the text, in any readable format
     */
    public static Molecule importMol(String s) throws MolFormatException {
        // Only the first record of the text is returned, whatever follows it.
        try (MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)))) {
            Molecule m = mi.read();
            if (m == null) {
                throw new MolFormatException("No structure in the text: " + s);
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }
}
