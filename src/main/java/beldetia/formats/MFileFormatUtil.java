/*
 * Static registry that maps lower-case format names to MFileFormat entries. It is filled once in
 * the class initializer and read by MolExporter and MolImporter. The text formats share CdkImport
 * and CdkExport, keyed by the format name. mrv and cxon share TreeImport and TreeExport with a
 * flag, and the image formats use their own modules. The LinkedHashMap keeps insertion order, and
 * registering a name again replaces the earlier entry.
 */
package beldetia.formats;

import beldetia.common.util.LazyService;
import beldetia.formats.service.VectorImageService;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.exporter.JpegExport;
import beldetia.marvin.io.image.exporter.MsbmpExport;
import beldetia.marvin.io.image.exporter.PngExport;
import beldetia.marvin.io.image.exporter.PovExport;
import beldetia.marvin.io.image.exporter.TiffExport;
import beldetia.marvin.io.image.importer.ImageImportModule;
import beldetia.marvin.io.image.importer.JpegImport;
import beldetia.marvin.io.image.importer.PngImport;
import beldetia.marvin.io.image.importer.SvgImport;
import beldetia.struc.Molecule;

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
        // The enhanced-for variable is a fresh effectively final variable on each pass, so each
        // lambda captures its own format name.
        for (String f : new String[] {"smiles", "cxsmiles", "smarts", "cxsmarts", "mol", "sdf", "rxn", "rdf"}) {
            register(new MFileFormat(f, false, () -> new CdkImport(f), () -> new CdkExport(f)));
        }
        register(new MFileFormat("inchi", false, null, () -> new CdkExport("inchi")));
        register(new MFileFormat("mrv", false, () -> new TreeImport(false), () -> new TreeExport(false)));
        register(new MFileFormat("cxon", false, () -> new TreeImport(true), () -> new TreeExport(true)));
        // the image formats register their modules here
        register(new MFileFormat("png", true, PngImport::new, PngExport::new));
        register(new MFileFormat("jpeg", true, JpegImport::new, JpegExport::new));
        register(new MFileFormat("msbmp", true, null, MsbmpExport::new));
        register(new MFileFormat("tiff", true, null, TiffExport::new));
        register(new MFileFormat("pov", false, null, () -> new PovExport() {
            // PovExport takes the coordinates as given; preconvert lays out a molecule without them
            @Override
            public Object convert(Molecule mol) {
                return super.convert(preconvert(mol));
            }
        }));
        register(new MFileFormat("osraimage", false, ImageImportModule::new, null));
        // The service may be absent, which the null checks below handle: svg then stays readable
        // but gets no exporter, and emf, pdf and eps are not registered.
        VectorImageService vector = LazyService.<VectorImageService>of(VectorImageService.class,
                MFileFormatUtil.class, LazyService.WhenNotFound.RETURN_NULL).get();
        register(new MFileFormat("svg", false, SvgImport::new, vector == null ? null : () -> vector.createSvgExport(null)));
        if (vector != null) {
            register(new MFileFormat("emf", true, null, () -> vectorModule(vector::createEmfExport)));
            register(new MFileFormat("pdf", true, null, () -> vectorModule(vector::createPdfExport)));
            register(new MFileFormat("eps", true, null, () -> vectorModule(vector::createEpsExport)));
        }
    }

    private MFileFormatUtil() {
    }

    private interface ModuleFactory {
        MolExportModule create(String options) throws MolExportException;
    }

    /**
     * Turns a factory that throws the checked MolExportException into a value a Supplier can
     * return, wrapping any failure in IllegalStateException; options are always passed as null.
     */
    private static MolExportModule vectorModule(ModuleFactory f) {
        try {
            return f.create(null);
        } catch (MolExportException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key is the name exactly as given, and getFormat lower-cases its query, so a name
     * registered with capitals could never be found.
     */
    static void register(MFileFormat f) {
        FORMATS.put(f.getName(), f);
    }

    /**
     * Returns the format of the given name.
     *
     * @return the format of the name (case-insensitive), or null when unknown
     */
    public static MFileFormat getFormat(String name) {
        // Lower-casing the query lets "PNG" or "Png" find the "png" entry.
        return name == null ? null : FORMATS.get(name.toLowerCase());
    }

    /**
     * Returns whether the text is a file name or a URL.
     *
     * @return true for an existing file or a URL with the scheme file, http, https or jar
     */
    public static boolean isURLOrFileName(String s) {
        // An existing regular file counts before any URI parsing, so a path that is not a legal
        // URI still gives true.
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
