/*
 * Buffers the input so detect can read up to 65536 bytes ahead and reset to the start, choosing
 * the format before any record is parsed. Each read, skip, mark and reset also updates pos, so
 * getPosition reports the bytes the consumer has taken. detect calls the super methods, so its
 * look-ahead is not counted and pos is 0 after construction.
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Input of structures: finds the format from the first bytes (the file extension breaks ties)
 * and counts the bytes read.
 */
public class MolInputStream extends BufferedInputStream {

    private static final int PEEK = 1 << 16;
    /**
     * Finds a SMILES token followed by a |...| block on the first line, which makes the CX
     * variant.
     */
    private static final Pattern CX_TAIL = Pattern.compile("\\S\\s+\\|.*\\|");
    /**
     * Tokens taken as SMARTS-only syntax: "[#", "&", ";", "~" and "$(".
     */
    private static final Pattern SMARTS_ONLY = Pattern.compile("\\[#|[&;~]|\\$\\(");
    /**
     * A molfile counts line: six count characters, then anything, then V2000 or V3000 at the end.
     */
    private static final Pattern COUNTS_LINE = Pattern.compile("[ \\d]{6}.*V[23]000\\s*");

    private final String format;
    private final String encoding;
    private final String path;
    private long pos;
    private long markPos;

    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    /**
     * Creates a stream of the given or detected format.
     *
     * @param format the format name, or null to detect it
     * @param encoding the text encoding, or null for UTF-8
     * @param path the file name, or null
     */
    public MolInputStream(InputStream is, String format, String encoding, String path) throws IOException {
        super(is, PEEK);
        this.encoding = encoding == null ? StandardCharsets.UTF_8.name() : encoding;
        this.path = path;
        // detect reads path, so path must be set first; otherwise the extension would always be
        // empty.
        this.format = format != null ? format.toLowerCase() : detect();
    }

    private String detect() throws IOException {
        super.mark(PEEK);
        byte[] b = new byte[PEEK];
        int n = 0;
        // Loops because one read may return fewer bytes than asked; it stops at PEEK bytes or at
        // end of input.
        for (int k; n < PEEK && (k = super.read(b, n, PEEK - n)) > 0; ) {
            n += k;
        }
        super.reset();
        // ISO-8859-1 maps each byte to one char, so byte signatures can be compared as text
        // whatever the real encoding is.
        String head = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        String t = head.stripLeading();
        // "a.smi" gives "smi"; with no dot, lastIndexOf gives -1 and ext becomes the whole
        // lower-cased path.
        String ext = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String[] lines = head.split("\r?\n", 5);
        if (head.startsWith("\u0089PNG")) {
            return "png";
        } else if (head.startsWith("\u00ff\u00d8")) {
            return "jpeg";
        } else if (lines.length > 4 && COUNTS_LINE.matcher(lines[3]).matches()) {
            return head.contains("$$$$") ? "sdf" : "mol";
        } else if (t.startsWith("<")) {
            int svg = t.indexOf("<svg");
            int cml = t.indexOf("<cml");
            // XML counts as svg only when "<svg" comes before any "<cml"; everything else starting
            // with "<" is taken as mrv.
            return svg >= 0 && (cml < 0 || svg < cml) ? "svg" : "mrv";
        } else if (head.startsWith("GIF8") || head.startsWith("BM") || head.startsWith("II*\0")
                || head.startsWith("MM\0*") || head.startsWith("%PDF") || head.startsWith("%!")) {
            return "osraimage";
        } else if (t.startsWith("{")) {
            return "cxon";
        } else if (t.startsWith("$RDFILE") || t.startsWith("$MFMT") || t.startsWith("$RFMT")) {
            return "rdf";
        } else if (t.startsWith("$RXN")) {
            return "rxn";
        }
        boolean cx = CX_TAIL.matcher(t.split("\r?\n", 2)[0]).find();
        // The extension, or a SMARTS-only token in the first word, selects SMARTS; all remaining
        // text defaults to SMILES.
        if (ext.equals("sma") || ext.equals("smarts") || ext.equals("cxsmarts")
                || SMARTS_ONLY.matcher(t.split("\\s", 2)[0]).find()) {
            return cx ? "cxsmarts" : "smarts";
        }
        return cx ? "cxsmiles" : "smiles";
    }

    /**
     * Returns the format name.
     *
     * @return the given or detected format name, in lower case
     */
    public String getFormat() {
        return format;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the position in the stream.
     *
     * @return the number of bytes read so far
     */
    public long getPosition() {
        return pos;
    }

    @Override
    public synchronized int read() throws IOException {
        int c = super.read();
        pos += c < 0 ? 0 : 1;
        return c;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        pos += Math.max(n, 0);
        return n;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long k = super.skip(n);
        pos += k;
        return k;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markPos = pos;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Restores the count saved by mark, so bytes read again after reset are not counted twice.
        pos = markPos;
    }
}
