/*
 * Reads an SKC binary document into an MDocument. A record's bytes, or a MolInputStream, must be
 * given to initMolImport before readDocument runs. readDocument parses the stream into a tree and
 * builds the structure into the given document. It then tidies S-groups and stereo on the main
 * molecule and scales 2D coordinates to a standard bond length. Reading a single molecule through
 * readMol is not supported.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.marvin.io.formats.skc.skcimport.SkcTreeParser;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkcImportModule extends MolImportModule {

    /**
     * Set by initMolImport and read by readDocument, so initialisation must come first.
     */
    private DataInputStream istream;

    /**
     * Passed to the tree parser; only the exact option string "Fsg" turns it on, and no option
     * turns it back off.
     */
    private boolean fixSgroups = false;

    public boolean readMol(Molecule molecule) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method is not supported for SKC format.");
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    public void initMolImport(MRecord record, String fname) throws IOException {
        String enc = record.getEncoding();
        // The record is expected to carry raw bytes, as SkcRecordReader stores them with
        // setMolBytes.
        byte[] molData = record.getMolBytes();
        InputStream bais = new ByteArrayInputStream(molData);
        MolInputStream mis = new MolInputStream(bais, record.getFormat(), enc, fname);
        initMolImport(mis);
    }

    public void initMolImport(MolInputStream mis) {
        istream = new DataInputStream(mis);
    }

    public boolean isDocumentImporter() {
        return true;
    }

    public MDocument readDocument(MDocument document) throws IOException {
        SkcTreeNode root = SkcParser.read(istream);
        SkcTreeParser<Integer, Integer> skcImport = new SkcTreeParser<>(root, fixSgroups);
        skcImport.readGraphicalStructure((GraphicalStructureBuilderFactory) new DefaultGraphicalStructureBuilderFactory(document));
        document.setInputFormat("skc");
        if (document.getMainMoleculeGraph() instanceof Molecule mol) {
            mol.setInputFormat("skc");
            // After the build, superatom attachment points are recomputed and every S-group atom
            // is valence-checked, before absolute stereo is checked.
            for (Sgroup sg : mol.getSgroupArray()) {
                if (sg instanceof SuperatomSgroup)
                    ((SuperatomSgroup) sg).calculateAttachmentPoints();
                for (MolAtom atom : sg.getAtomArray()) {
                    atom.valenceCheck();
                }
            }
            StereoUtil.checkAbsolute(mol);
        }
        rescaleIfRequired(document);
        return document;
    }

    /**
     * Returns false when the molecule has no bonds (coordinates untouched) or after clearing
     * coordinates for a zero bond length, and true otherwise, including when there is no main
     * molecule or it is not 2D.
     */
    private boolean rescaleIfRequired(MDocument doc) {
        Molecule m = (Molecule) doc.getMainMoleculeGraph();
        if (m != null && m.getBondCount() == 0) {
            return false;
        }
        if (m!=null && m.getDim() == 2) {
            double xyzScale = 0.0;
            double c = xyzScale;
            double blen = 0.825;
            Molecule clone = m.clone();
            // Bond length is measured on an ungrouped clone so the document's own S-groups stay
            // grouped.
            clone.ungroupSgroups();
            if (m.getBondCount() > 0) {
                double l = clone.bondlength();
                // A zero bond length gives no usable scale, so all atoms go to the origin and the
                // molecule is marked dimensionless.
                if (l == 0.0) {
                    MoleculeGraph u = m.getGraphUnion();

                    for (int i = 0; i < u.getAtomCount(); ++i) {
                        u.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                    }

                    m.setDim(0);
                    return false;
                }

                // A length within 0.00005 of 0.825 is kept as exactly 0.825; any other measured
                // length becomes the reference.
                if (l < 0.82495 || l > 0.82505) {
                    blen = l;
                }
            }

            // The factor maps the reference length to 1.54, e.g. 0.825 gives about 1.867; a factor
            // within 0.001 of 1, as from a length of 1.54, skips the transform.
            xyzScale = c = 1.54 / blen;
            if (Math.abs(c - 1.0) > 0.001) {
                CTransform3D t = new CTransform3D();
                t.m00 = c;
                t.m11 = c;
                t.m22 = c;
                t.m33 = c;
                doc.transform(t);
            }
        }
        return true;
    }

    public void setOptions(String options) {
        if ("Fsg".equals(options)) {
            fixSgroups = true;
        }
    }
}
