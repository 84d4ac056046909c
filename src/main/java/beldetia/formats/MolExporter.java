/*
 * Streams molecules through an export module. The constructor splits "name:options", takes the
 * module from the registry and writes its header. Each write converts one record, optionally after
 * laying out a clone, and close writes the footer and closes the stream. The module returns either
 * bytes, which go straight to the stream, or text, which goes through one writer that is flushed
 * after every piece so bytes and text stay in order. The static helpers run this open, write,
 * close sequence for a single molecule.
 */
package beldetia.formats;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Writes molecules in a format given as "name[:options]" (name case-insensitive): the header
 * on opening, one record on each {@link #write} (then flushes), the footer on {@link #close()}.
 */
public class MolExporter implements Closeable {

    /** Clean filter: only molecules of dimension 0 are laid out. */
    public static final int FILTER_DIM0 = 1;

    /**
     * Only these formats hold coordinates, so setClean has no effect on any other format.
     */
    private static final Set<String> COORDINATE_FORMATS = Set.of("mol", "sdf", "rxn", "rdf", "mrv", "cxon");

    private final OutputStream os;
    private final String format;
    private final MolExportModule module;
    private final boolean binary;
    private final boolean osLineEnd;
    private final Writer writer;
    /**
     * cleanDim starts at 0, which turns layout off until setClean gives a positive dimension.
     */
    private int cleanDim;
    private String cleanOpts;
    private int cleanFilter;

    /**
     * Creates an exporter that writes the given format to the stream.
     *
     * @throws IllegalArgumentException for an unknown format or a bad option; png, jpeg, svg and
     *         pov skip option words they do not know
     */
    public MolExporter(OutputStream os, String fmt) throws IOException {
        this(os, fmt, false, null, null);
    }

    /**
     * Creates an exporter with the given line ends and text encoding.
     *
     * @param osLineEnd true to end lines with the platform line separator instead of "\n"
     * @param reserved not used; callers pass null
     * @param charset the text encoding, null for UTF-8
     * @throws IllegalArgumentException for an unknown format or a bad option; png, jpeg, svg and
     *         pov skip option words they do not know
     */
    public MolExporter(OutputStream os, String fmt, boolean osLineEnd, String reserved, String charset) throws IOException {
        // "Mol:H" gives the name "mol" and the options "H"; with no colon, "png" gives the options
        // "".
        int colon = fmt.indexOf(':');
        format = (colon < 0 ? fmt : fmt.substring(0, colon)).strip().toLowerCase();
        MFileFormat f = MFileFormatUtil.getFormat(format);
        module = f == null ? null : f.createExportModule();
        // A null module covers both an unknown name and a format registered without an exporter,
        // such as osraimage.
        if (module == null) {
            throw new IllegalArgumentException("Unknown output format: " + format);
        }
        this.os = os;
        binary = f.isBinary();
        this.osLineEnd = osLineEnd;
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        writer = new OutputStreamWriter(os, cs); // one encoder: a byte-order mark only at the start
        // The export module is given the charset name the writer encodes with, before open is
        // called below.
        if (module instanceof TreeExport t) {
            t.encoding = cs.name();
        }
        // The header is written before the constructor returns; a null header leaves output with
        // only the flush to do.
        output(module.open(colon < 0 ? "" : fmt.substring(colon + 1), null));
    }

    /**
     * Returns the format name.
     *
     * @return the format name without options, in lower case
     */
    public String getFormat() {
        return format;
    }

    /**
     * Lays out molecules before writing them, in formats that hold coordinates.
     * @param dim the dimension of the layout
     * @param opts layout options, or null
     * @param filter {@link #FILTER_DIM0} to lay out only molecules of dimension 0, 0 for all
     */
    public void setClean(int dim, String opts, int filter) {
        cleanDim = dim;
        cleanOpts = opts;
        cleanFilter = filter;
    }

    /**
     * Writes one record and flushes.
     */
    public void write(Molecule mol) throws IOException {
        Molecule m = mol;
        // Layout needs a dimension, a coordinate format and the filter's consent: with
        // FILTER_DIM0, a molecule of dimension 2 is written as given.
        if (cleanDim > 0 && COORDINATE_FORMATS.contains(format) && (cleanFilter != FILTER_DIM0 || m.getDim() == 0)) {
            // The layout is applied to m, the clone, not to the mol passed in.
            m = mol.clone();
            Cleaner.clean(m, cleanDim, cleanOpts);
        }
        output(module.convert(m));
    }

    private void output(Object o) throws IOException {
        // Bytes bypass the writer; because the writer is flushed after every output, no earlier
        // text is still buffered behind them.
        if (o instanceof byte[] b) {
            os.write(b);
        } else if (o != null) {
            // With osLineEnd set on a platform whose separator is "\r\n", "a\nb" is written as
            // "a\r\nb".
            writer.write(osLineEnd ? o.toString().replace("\n", System.lineSeparator()) : o.toString());
        }
        writer.flush();
    }

    /**
     * Writes the footer and closes the stream.
     */
    @Override
    public void close() throws IOException {
        try {
            // The finally closes the stream even when writing the footer throws.
            output(module.close());
        } finally {
            os.close();
        }
    }

    /**
     * Exports a molecule to the given format as bytes.
     *
     * @return one record as bytes: the file of an image format, the UTF-8 text of a text format
     */
    public static byte[] exportToBinFormat(Molecule mol, String fmt) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MolExporter ex = new MolExporter(bos, fmt)) {
            ex.write(mol);
        }
        return bos.toByteArray();
    }

    /**
     * Exports a molecule to the given format as text.
     *
     * @return one record as text, without the line end of a one-line record
     * @throws IllegalArgumentException for a binary format
     */
    public static String exportToFormat(Molecule mol, String fmt) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MolExporter ex = new MolExporter(bos, fmt)) {
            // The header has already been written at this point; try-with-resources runs close
            // before the exception reaches the caller.
            if (ex.binary) {
                throw new IllegalArgumentException("Binary format: " + ex.format);
            }
            ex.write(mol);
        }
        String s = bos.toString(StandardCharsets.UTF_8);
        // The newline is stripped only when it is the only one and comes last: "CCO\n" gives
        // "CCO", while a multi-line molfile keeps its final line end.
        return !s.isEmpty() && s.indexOf('\n') == s.length() - 1 ? s.substring(0, s.length() - 1) : s;
    }
}
