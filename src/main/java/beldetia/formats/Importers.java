/*
 * Collects static factories for molecule importers, with one or two methods per format. Formats
 * whose importer has a builder get a pair: the plain method builds with default options, and the
 * Builder method returns the unbuilt builder so options can be set first. Formats without a
 * builder are created directly with their constructor and have no Builder method. Unlike the
 * exporter factories, the builder return types here carry no type parameter and need no casts.
 */
package beldetia.formats;

import beldetia.marvin.io.formats.DnaImporter;
import beldetia.marvin.io.formats.RnaImporter;
import beldetia.marvin.io.formats.cdx.CdxImporter;
import beldetia.marvin.io.formats.cdxml.CdxmlImporter;
import beldetia.marvin.io.formats.cml.CmlImporter;
import beldetia.marvin.io.formats.cml.MrvImporter;
import beldetia.marvin.io.formats.fasta.FastaImporter;
import beldetia.marvin.io.formats.gaussian.CubeImporter;
import beldetia.marvin.io.formats.gaussian.GoutImporter;
import beldetia.marvin.io.formats.inchi.InchiImporter;
import beldetia.marvin.io.formats.mdl.MdlMolImporter;
import beldetia.marvin.io.formats.mdl.MdlRdfImporter;
import beldetia.marvin.io.formats.mdl.MdlSdfImporter;
import beldetia.marvin.io.formats.pdb.PDBImporter;
import beldetia.marvin.io.formats.peptide.PeptideImporter;
import beldetia.marvin.io.formats.skc.SkcImporter;
import beldetia.marvin.io.formats.smiles.CxsmartsImporter;
import beldetia.marvin.io.formats.smiles.CxsmilesImporter;
import beldetia.marvin.io.formats.smiles.SmartsImporter;
import beldetia.marvin.io.formats.smiles.SmilesImporter;
import beldetia.marvin.io.formats.tripos.Mol2Importer;
import beldetia.marvin.io.formats.tripos.SybylImporter;
import beldetia.marvin.io.formats.xyz.XYZImporter;

/**
 * Provides factory methods to create molecule importer instances
 */

public class Importers {
    /**
     * The CDX, CDXML, DNA, RNA, Gaussian output, Mol2, SKC, Sybyl and recognizing importers are
     * all created with new, so this class offers no way to pass options to them.
     */
    public static CdxImporter cdxImporter() {
        return new CdxImporter();
    }

    public static CdxmlImporter cdxmlImporter() {
        return new CdxmlImporter();
    }

    public static CmlImporter cmlImporter() {
        return CmlImporter.builder().build();
    }

    /**
     * Building this builder without changing anything gives the same configuration that
     * cmlImporter returns, since that method does exactly builder().build().
     */
    public static CmlImporter.Builder cmlImporterBuilder() {
        return CmlImporter.builder();
    }

    public static MrvImporter mrvImporter() {
        return MrvImporter.builder().build();
    }

    public static MrvImporter.Builder mrvImporterBuilder() {
        return MrvImporter.builder();
    }

    public static DnaImporter dnaImporter() {
        return new DnaImporter();
    }

    public static RnaImporter rnaImporter() {
        return new RnaImporter();
    }

    public static FastaImporter fastaImporter() {
        return FastaImporter.builder().build();
    }

    public static FastaImporter.Builder fastaImporterBuilder() {
        return FastaImporter.builder();
    }

    /**
     * The Gaussian output importer has no builder pair here, while the Gaussian cube importer at
     * the end of the class does.
     */
    public static GoutImporter goutImporter() {
        return new GoutImporter();
    }

    public static InchiImporter inchiImporter() {
        return InchiImporter.builder().build();
    }

    public static InchiImporter.Builder inchiImporterBuilder() {
        return InchiImporter.builder();
    }

    /**
     * The MDL molfile, RDF and SD file importers come from separate classes, each with its own
     * default factory and builder.
     */
    public static MdlMolImporter mdlMolImporter() {
        return MdlMolImporter.builder().build();
    }

    public static MdlMolImporter.Builder mdlMolImporterBuilder() {
        return MdlMolImporter.builder();
    }

    public static MdlRdfImporter mdlRdfImporter() {
        return MdlRdfImporter.builder().build();
    }

    public static MdlRdfImporter.Builder mdlRdfImporterBuilder() {
        return MdlRdfImporter.builder();
    }

    public static MdlSdfImporter mdlSdfImporter() {
        return MdlSdfImporter.builder().build();
    }

    public static MdlSdfImporter.Builder mdlSdfImporterBuilder() {
        return MdlSdfImporter.builder();
    }

    public static Mol2Importer mol2Importer() {
        return new Mol2Importer();
    }

    public static PDBImporter pdbImporter() {
        return PDBImporter.builder().build();
    }

    public static PDBImporter.Builder pdbImporterBuilder() {
        return PDBImporter.builder();
    }

    public static PeptideImporter peptideImporter() {
        return PeptideImporter.builder().build();
    }

    public static PeptideImporter.Builder peptideImporterBuilder() {
        return PeptideImporter.builder();
    }

    /**
     * RecognizingImporter is the only importer here from this class's own package, which is why it
     * needs no import.
     */
    public static RecognizingImporter recognizingImporter() {
        return new RecognizingImporter();
    }

    public static SkcImporter skcImporter() {
        return new SkcImporter();
    }

    /**
     * SMILES, SMARTS, CXSMILES and CXSMARTS each have a separate importer class and builder, so
     * each format is configured on its own.
     */
    public static SmilesImporter smilesImporter() {
        return SmilesImporter.builder().build();
    }

    public static SmilesImporter.Builder smilesImporterBuilder() {
        return SmilesImporter.builder();
    }

    public static SmartsImporter smartsImporter() {
        return SmartsImporter.builder().build();
    }

    public static SmartsImporter.Builder smartsImporterBuilder() {
        return SmartsImporter.builder();
    }

    public static CxsmilesImporter cxsmilesImporter() {
        return CxsmilesImporter.builder().build();
    }

    public static CxsmilesImporter.Builder cxsmilesImporterBuilder() {
        return CxsmilesImporter.builder();
    }

    public static CxsmartsImporter cxsmartsImporter() {
        return CxsmartsImporter.builder().build();
    }

    public static CxsmartsImporter.Builder cxsmartsImporterBuilder() {
        return CxsmartsImporter.builder();
    }

    /**
     * Sybyl is created with new, like Mol2 from the same tripos package, so neither has a builder
     * method.
     */
    public static SybylImporter sybylImporter() {
        return new SybylImporter();
    }

    public static XYZImporter xyzImporter() {
        return XYZImporter.builder().build();
    }

    public static XYZImporter.Builder xyzImporterBuilder() {
        return XYZImporter.builder();
    }

    public static CubeImporter cubeImporter() {
        return CubeImporter.builder().build();
    }

    /**
     * Returns the unbuilt builder so cube import options can be set before build.
     */
    public static CubeImporter.Builder cubeImporterBuilder() {
        return CubeImporter.builder();
    }
}
