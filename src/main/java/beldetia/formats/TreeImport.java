/*
 * Reads mrv or cxon records for the look-ahead import base. For mrv, the whole document is parsed
 * once when import starts, and each element child of the root becomes one record that next() hands
 * out in order. cxon instead reads one non-blank line per record through the shared reader.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the own formats: mrv (an XML document, one child of the root element a record) and
 * cxon (one JSON record a line).
 */
class TreeImport extends RecordImport {

    private final boolean json;
    private Iterator<Element> records;

    TreeImport(boolean json) {
        this.json = json;
    }

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        super.initMolImport(is);
        if (!json) {
            List<Element> l = new ArrayList<>();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // The parser rejects any document that carries a DOCTYPE declaration.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element root = f.newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element e) {
                        l.add(e);
                    }
                }
            } catch (SAXException | ParserConfigurationException e) {
                throw new MolFormatException("Cannot read mrv: " + e.getMessage(), e);
            }
            records = l.iterator();
        }
    }

    @Override
    Molecule next() throws IOException {
        if (!json) {
            // Returning null once the elements run out tells the base class that the input has
            // ended. Errors in toMolecule() then report the reader's line at the end of the
            // document.
            return records.hasNext() ? StructTree.fromXml(records.next()).toMolecule() : null;
        }
        String line = readNonBlankLine();
        if (line == null) {
            return null;
        }
        try {
            return StructTree.fromJsonRecord(line).toMolecule();
        } catch (JSONException e) {
            throw new MolFormatException("Cannot read cxon: " + e.getMessage(), e);
        }
    }
}
