/*
 * Turns molecules into mrv or cxon text, one record per convert() call after convertHydrogens. For
 * mrv, open() supplies the XML header with the root start tag and close() the end tag. cxon has
 * neither and writes one JSON line per record.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Writes the own formats: mrv (an XML document with a "cml" root holding one element per
 * record) and cxon (one JSON record a line). Options "H" and "-H" make hydrogens explicit or
 * implicit.
 */
class TreeExport extends MolExportModule {

    private final boolean json;
    /** The encoding named in the mrv header. */
    String encoding = "UTF-8";

    TreeExport(boolean json) {
        this.json = json;
    }

    @Override
    public Object open(String opts, MPropertyContainer props) throws MolExportException {
        super.open(opts, props);
        checkOptions(json ? "cxon" : "mrv", List.of());
        // Only the encoding name goes into the header; this class writes strings, not bytes, so
        // whoever encodes the output must use the same encoding.
        return json ? null : "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<cml>\n";
    }

    @Override
    public Object convert(Molecule mol) {
        Molecule m = convertHydrogens(mol);
        StructTree t = StructTree.of(m);
        if (json) {
            return t.toJsonRecord() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        t.toXml(sb);
        return sb.toString();
    }

    @Override
    public Object close() {
        return json ? null : "</cml>\n";
    }
}
