/*
 * Imports molecules from image files by turning the image into molecule source text and handing
 * that text to an import module chosen by its format. initMolImport first asks
 * readSourceFromImage, which subclasses override, for source embedded in the image. When that
 * yields nothing, it feeds the raw image bytes to the available optical structure recognition
 * tools. The resulting bytes pick the delegate importer, and readMol, createMol, readDocument,
 * isDocumentImporter and getLineCount forward to it, falling back to empty defaults while it is
 * null. A service URL in the options must be set before initMolImport to reach the tools, while
 * the remaining options reach the delegate only once it exists.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.importer.osrtool.OSRTool;
import beldetia.marvin.io.image.importer.osrtool.OSRTools;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Module for importing files, like png, jpeg and svg, that may contain
 * molecules either as inline molecule or as inline metadata (cml).
 *
 * Whenever it is possible the molecule source information is handed to an
 * associated import module which reads the molecules.
 */
public class ImageImportModule extends MolImportModule {

    /**
     * Delegate importer created in initMolImport; it stays null before that call and when the
     * stream's format is not one of the image formats handled here.
     */
    private MolImportModule importer = null;
    /**
     * Taken from the options by setOptions and passed to the HTTP recognition tool in
     * setupAvailableTools.
     */
    private String serviceURL = null;
    /**
     * Makes initMolImport run only once per instance; later calls return at once, even if the
     * first call set no delegate.
     */
    private boolean initialized = false;

    private static final String SERVICE_URL_PARAM_NAME = "imageImportServiceURL";

    @Override
    public boolean readMol(Molecule m) throws IOException {
        return importer != null && importer.readMol(m);
    }

    @Override
    public Molecule createMol() {
        return importer == null ? new Molecule() : importer.createMol();
    }

    @Override
    public void setOptions(String optionsString) throws IllegalArgumentException {
        String options = optionsString;

        // Cuts the service URL entry out of the options and keeps the rest; for
        // "a,imageImportServiceURL=x%3Ay,b", idx is 2, the builder gets "a," plus "b", and
        // serviceURL becomes "x:y".
        if (options != null && options.contains(SERVICE_URL_PARAM_NAME)) {
            int idx = options.indexOf(SERVICE_URL_PARAM_NAME);
            int endIdx = options.indexOf(',', idx);
            StringBuilder builder = new StringBuilder();
            builder.append(options, 0, idx);

            if (endIdx != -1 && endIdx < options.length() - 1) {
                builder.append(options.substring(endIdx + 1));
            }

            // The +1 skips the one separator character after the parameter name, such as '='; the
            // value runs to the next comma or to the end.
            serviceURL = options.substring(idx + SERVICE_URL_PARAM_NAME.length() + 1,
                    endIdx == -1 ? options.length() : endIdx);
            serviceURL = serviceURL.replace("%3A", ":");
            options = builder.toString();
        }

        // Only a non-empty remainder is forwarded, and only once a delegate exists, so options
        // given before initMolImport do not reach it.
        if (importer != null && options != null && !options.isEmpty()) {
            importer.setOptions(options);
        }
    }

    /**
     * Initializes mol importer module with inlined molecule.
     *
     * @param record data stream where molecule data should be read from
     * @param fname  filename
     */
    public void initMolImport(MRecord record, String fname) throws IOException {
        String dataStr = record.getString();
        String enc = record.getEncoding();
        // Without a record encoding, the platform default charset turns the text into bytes.
        byte[] moldata = enc != null ? dataStr.getBytes(record.getEncoding()) : dataStr.getBytes();
        initMolImport(new MolInputStream(new ByteArrayInputStream(moldata), record.getFormat(), enc, fname));
    }

    @Override
    public synchronized void initMolImport(MolInputStream is) throws IOException {
        if (initialized) return;
        MolInputStream molSourceStream = null;
        // Streams in any other format skip extraction, leave the importer null and only mark the
        // module initialized.
        List<String> availableFormats = Arrays.asList("osraimage", "jpeg", "png", "svg");

        if (availableFormats.contains(is.getFormat())) {
            byte[] molSource = null;
            IOException ex = null;

            // "osraimage" input has no embedded source to look for and goes straight to
            // recognition.
            if (!is.getFormat().equals("osraimage")) {
                try { // create molsource block from cml data if any
                    molSource = readSourceFromImage(is);
                } catch (IOException e) {
                    // The failure is kept rather than thrown, so recognition still gets a chance;
                    // it is rethrown, wrapped, only when no tool is available.
                    ex = e;
                }
            }

            if (molSource == null || molSource.length == 0) { //run inline imageanalysis algorithms
                List<OSRTool> tools = new ArrayList<>(2);
                // Tools are tried in the order added: the HTTP service first, then the local OSRA
                // program.
                setupAvailableTools(is, tools);

                if (tools.isEmpty()) {
                    ex = new IOException("There are not any Optical Structure Recognizer tool" +
                            " (e.g.: OSRA) available in your envrionment.", ex);
                } else {
                    for (OSRTool tool : tools) {
                        // Once one tool returns non-empty bytes, the rest are skipped; ex ends up
                        // holding the error of the last tool that ran, or null.
                        if (tool.isAvailable() && (molSource == null || molSource.length == 0)) {
                            // getStreamData marks and resets the stream, so each tool gets the
                            // full image bytes when the stream supports mark.
                            byte[] streamData = getStreamData(is);
                            molSource = tool.getStructureRepresentation(streamData);
                            ex = tool.getException();
                        }
                    }
                }
            }

            // A recorded exception aborts the import even if some bytes came back; otherwise an
            // empty result is reported as a format error naming the path.
            if (molSource == null || ex != null || molSource.length == 0) {
                if (ex != null) {
                    throw ex;
                } else {
                    throw new MolFormatException("Molecule could not be imported from this image:" +
                            is.getPath() + " the image recognition returned empty structure.");
                }
            }

            molSourceStream = new MolInputStream(new ByteArrayInputStream(molSource));
            // The format reported by the new stream selects, through MFileFormatUtil, the module
            // that will parse the extracted source.
            importer = MFileFormatUtil.getFormat(molSourceStream.getFormat()).createImportModule();
        }

        if (importer != null) {
            importer.initMolImport(molSourceStream);
        }

        initialized = true;
    }

    /**
     * Fills tools with the recognition backends that report themselves available, the HTTP service
     * before OSRA, using the file name and MIME type the service request needs.
     */
    private void setupAvailableTools(MolInputStream is, List<OSRTool> tools) throws IOException {
        String fileName = "";

        if (is.getPath() != null) {
            String path = is.getPath().replace("\\", "/");

            // Backslashes are normalized first, so "C:\img\a.png" gives "a.png"; with a null path
            // the name stays empty.
            if (path.lastIndexOf('/') != -1) {
                fileName = path.substring(path.lastIndexOf('/') + 1);
            } else {
                fileName = path;
            }
        }

        String mimeType = URLConnection.guessContentTypeFromName(fileName);

        if (mimeType == null || mimeType.isEmpty()) {
            // Falls back to sniffing the leading bytes when the name gives no MIME type; the JDK
            // only does this for streams that support mark.
            mimeType = URLConnection.guessContentTypeFromStream(is);
        }

        OSRTool tool = OSRTools.getOSRTool(serviceURL, fileName, mimeType);

        // The HTTP tool is available only when serviceURL was set through setOptions.
        if (tool.isAvailable()) {
            tools.add(tool);
        }

        tool = OSRTools.getOSRTool();

        if (tool.isAvailable()) {
            tools.add(tool);
        }
    }

    /*
     * In the base class it's a no-op but derived classes override it
     */
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        return null;
    }

    @Override
    public boolean isDocumentImporter() {
        return importer != null && importer.isDocumentImporter();
    }

    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        return importer == null ? null : importer.readDocument(doc);
    }

    @Override
    public int getLineCount() {
        return importer == null ? 0 : importer.getLineCount();
    }

    /**
     * Reads the whole remaining stream into a byte array, then resets it so later readers start at
     * the same position.
     */
    protected byte[] getStreamData(InputStream inputStream) throws IOException {
        InputStream stream = inputStream;
        ByteVector v = new ByteVector();

        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }

        // Integer.MAX_VALUE as the read limit keeps the mark valid however large the image is.
        stream.mark(Integer.MAX_VALUE);
        byte[] buf = new byte[100];
        int num;

        while ((num = stream.read(buf)) != -1) {
            v.addElements(buf, 0, num);
        }

        stream.reset();
        return v.toArray();
    }
}
