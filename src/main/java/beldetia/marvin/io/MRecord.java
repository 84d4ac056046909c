/*
 * Immutable holder of one raw record's text, together with the format and charset name needed to
 * parse it again.
 */
package beldetia.marvin.io;

/**
 * One raw input record: its text, format and encoding.
 */
public class MRecord {

    private final String text;
    private final String format;
    private final String encoding;

    /**
     * Creates a record of raw input text.
     *
     * @param start start offset in the input
     * @param end end offset in the input
     * @param firstLine number of the first line
     * @param text the record text
     * @param format format name, or null to detect it
     * @param lineMap line offsets within the record
     * @param encoding charset that turns the text back into the input bytes, or null for the
     * platform charset
     */
    public MRecord(long start, long end, int firstLine, String text, String format, int[] lineMap, String encoding) {
        this.text = text;
        this.format = format;
        this.encoding = encoding;
    }

    public String getString() {
        return text;
    }

    /**
     * A null format is handed on unchanged to the MolInputStream that MolImportModule creates for
     * the record.
     */
    public String getFormat() {
        return format;
    }

    /**
     * MolImportModule.initMolImport(MRecord, String) uses this name to encode the text back into
     * bytes. When the name is null, it falls back to UTF-8.
     */
    public String getEncoding() {
        return encoding;
    }
}
