/*
 * Gathers static factories for molecule exporters in one place, with one pair of methods per
 * format. The plain method returns an exporter built from an untouched builder, which means
 * default options, while the Builder method returns the builder itself so options can be set
 * before build is called. A few pairs expose only the general export options builder type, and
 * their plain methods cast the built result back to the concrete exporter class.
 */
package beldetia.formats;

import beldetia.marvin.io.formats.cdx.CdxExporter;
import beldetia.marvin.io.formats.cdxml.CdxmlExporter;
import beldetia.marvin.io.formats.cml.CmlExporter;
import beldetia.marvin.io.formats.cml.MrvExporter;
import beldetia.marvin.io.formats.cxon.CxonExporter;
import beldetia.marvin.io.formats.inchi.InchiExporter;
import beldetia.marvin.io.formats.inchi.InchiKeyExporter;
import beldetia.marvin.io.formats.mdl.MdlExporter;
import beldetia.marvin.io.formats.mdl.MdlV2Exporter;
import beldetia.marvin.io.formats.mdl.MdlV3Exporter;
import beldetia.marvin.io.formats.pdb.PdbExporter;
import beldetia.marvin.io.formats.peptide.PeptideExporter;
import beldetia.marvin.io.formats.skc.SkcExporter;
import beldetia.marvin.io.formats.smiles.CxsmartsExporter;
import beldetia.marvin.io.formats.smiles.CxsmilesExporter;
import beldetia.marvin.io.formats.smiles.SmartsExporter;
import beldetia.marvin.io.formats.smiles.SmilesExporter;

/**
 * Provides factory methods to create molecule exporter instances
 */
public class Exporters {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Exporters() {
    }

    public static SmilesExporter smilesExporter() {
        return SmilesExporter.builder().build();
    }

    /**
     * The wildcard type lets the caller chain option setters and then call build, which gives a
     * SmilesExporter configured differently from the default one returned above.
     */
    public static SmilesExporter.Builder<?> smilesExporterBuilder() {
        return SmilesExporter.builder();
    }

    public static SmartsExporter smartsExporter() {
        return SmartsExporter.builder().build();
    }

    public static SmartsExporter.Builder<?> smartsExporterBuilder() {
        return SmartsExporter.builder();
    }

    public static CxsmilesExporter cxsmilesExporter() {
        return CxsmilesExporter.builder().build();
    }

    public static CxsmilesExporter.Builder<?> cxsmilesExporterBuilder() {
        return CxsmilesExporter.builder();
    }

    public static CxsmartsExporter cxsmartsExporter() {
        return CxsmartsExporter.builder().build();
    }

    public static CxsmartsExporter.Builder<?> cxsmartsExporterBuilder() {
        return CxsmartsExporter.builder();
    }

    public static SkcExporter skcExporter() {
        return SkcExporter.builder().build();
    }

    public static SkcExporter.Builder<?> skcExporterBuilder() {
        return SkcExporter.builder();
    }

    public static CdxExporter cdxExporter() {
        return CdxExporter.builder().build();
    }

    public static CdxExporter.Builder<?> cdxExporterBuilder() {
        return CdxExporter.builder();
    }

    public static CdxmlExporter cdxmlExporter() {
        // The builder's declared build result is not statically a CdxmlExporter, so the cast goes
        // through Object to get past compilation. The runtime check still throws
        // ClassCastException if the built object is of another type.
        return (CdxmlExporter) (Object) CdxmlExporter.builder().build();
    }

    /**
     * This is declared as the general options builder rather than a CdxmlExporter-specific one, so
     * only general options can be reached without a cast.
     */
    public static GeneralExportOptions.Builder<?> cdxmlExporterBuilder() {
        return CdxmlExporter.builder();
    }

    public static InchiExporter inchiExporter() {
        return InchiExporter.builder().build();
    }

    public static InchiExporter.Builder<?> inchiExporterBuilder() {
        return InchiExporter.builder();
    }

    public static InchiKeyExporter inchiKeyExporter() {
        return InchiKeyExporter.builder().build();
    }

    public static InchiKeyExporter.Builder<?> inchiKeyExporterBuilder() {
        return InchiKeyExporter.builder();
    }

    public static MdlExporter mdlExporter() {
        return MdlExporter.builder().build();
    }

    public static MdlExporter.Builder<?> mdlExporterBuilder() {
        return MdlExporter.builder();
    }

    public static MdlV2Exporter mdlV2Exporter() {
        return MdlV2Exporter.builder().build();
    }

    public static MdlV2Exporter.Builder<?> mdlV2ExporterBuilder() {
        return MdlV2Exporter.builder();
    }

    public static MdlV3Exporter mdlV3Exporter() {
        return MdlV3Exporter.builder().build();
    }

    public static MdlV3Exporter.Builder<?> mdlV3ExporterBuilder() {
        return MdlV3Exporter.builder();
    }

    public static CmlExporter cmlExporter() {
        return CmlExporter.builder().build();
    }

    public static GeneralExportOptions.Builder<?> cmlExporterBuilder() {
        // The raw cast converts whatever CmlExporter.builder returns to the general options
        // builder, giving up compile-time generic checks for an unchecked conversion. It fails at
        // runtime only if the object is not such a builder.
        return (GeneralExportOptions.Builder) CmlExporter.builder();
    }

    public static MrvExporter mrvExporter() {
        return MrvExporter.builder().build();
    }

    public static GeneralExportOptions.Builder<?> mrvExporterBuilder() {
        // This is the same raw cast as for CML, so MRV callers also see only the general options.
        return (GeneralExportOptions.Builder) MrvExporter.builder();
    }

    public static PdbExporter pdbExporter() {
        return PdbExporter.builder().build();
    }

    public static PdbExporter.Builder<?> pdbExporterBuilder() {
        return PdbExporter.builder();
    }

    public static PeptideExporter peptideExporter() {
        return PeptideExporter.builder().build();
    }

    public static PeptideExporter.Builder<?> peptideExporterBuilder() {
        return PeptideExporter.builder();
    }

    public static CxonExporter cxonExporter() {
        // This builds through cxonExporterBuilder rather than calling CxonExporter.builder
        // directly. It then casts via Object, as for CDXML, because that method's declared type is
        // the general options builder.
        return (CxonExporter) (Object) cxonExporterBuilder().build();
    }

    public static GeneralExportOptions.Builder<?> cxonExporterBuilder() {
        return CxonExporter.builder();
    }
}
