package beldetia.formats;

import beldetia.marvin.io.image.importer.ImageImportModule;
import beldetia.marvin.io.image.importer.JpegImport;
import beldetia.marvin.io.image.importer.PngImport;
import beldetia.marvin.io.image.importer.SvgImport;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The registry of file formats, by name.
 */
public final class MFileFormatUtil {

    private static final Map<String, MFileFormat> FORMATS = new LinkedHashMap<>();

    static {
        for (String f : new String[] {"smiles", "cxsmiles", "smarts", "cxsmarts", "mol", "sdf", "rxn", "rdf"}) {
            register(new MFileFormat(f, false, () -> new CdkImport(f), () -> new CdkExport(f)));
        }
        register(new MFileFormat("inchi", false, null, () -> new CdkExport("inchi")));
        register(new MFileFormat("mrv", false, () -> new TreeImport(false), () -> new TreeExport(false)));
        register(new MFileFormat("cxon", false, () -> new TreeImport(true), () -> new TreeExport(true)));
        // the image formats register their modules here
        register(new MFileFormat("png", true, PngImport::new, null));
        register(new MFileFormat("jpeg", true, JpegImport::new, null));
        register(new MFileFormat("svg", false, SvgImport::new, null));
        register(new MFileFormat("osraimage", false, ImageImportModule::new, null));
    }

    private MFileFormatUtil() {
    }

    static void register(MFileFormat f) {
        FORMATS.put(f.getName(), f);
    }

    /**
     * @return the format of the name (case-insensitive), or null when unknown
     */
    public static MFileFormat getFormat(String name) {
        return name == null ? null : FORMATS.get(name.toLowerCase());
    }

    /**
     * @return true for an existing file or a URL with the scheme file, http, https or jar
     */
    public static boolean isURLOrFileName(String s) {
        if (new File(s).isFile()) {
            return true;
        }
        try {
            String scheme = new URI(s).getScheme();
            return scheme != null && Set.of("file", "http", "https", "jar").contains(scheme.toLowerCase());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
