/*
 * Builds a DOM document made of a root element, a note comment and one license element per
 * License. Each license element holds Field and restriction name/value elements and, when present,
 * a signature element. The result is serialized by an indenting UTF-8 Transformer. The String
 * overload writes into an in-memory buffer and decodes it with the same charset the transformer
 * encodes with. Field and restriction names are visited in sorted order, so the same licenses
 * always produce the same text.
 */
package beldetia.license;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes licenses into the XML format that {@link XMLReader} reads.
 */
class XMLWriter {

    /**
     * Returns the licenses as an XML document.
     *
     * @param licenses the licenses to write
     * @return the XML document
     * @throws Exception if the document cannot be built
     */
    String writeXML(List<License> licenses) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeXML(licenses, os);
        // Decoding must use UTF-8 because the transformer wrote UTF-8 bytes; the platform default
        // charset could garble non-ASCII values.
        return os.toString(StandardCharsets.UTF_8);
    }

    /**
     * Writes the licenses as UTF-8 XML to the stream. The stream is not closed.
     *
     * @param licenses the licenses to write
     * @param os the target stream
     * @throws Exception if the document cannot be built or written
     */
    void writeXML(List<License> licenses, OutputStream os) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(License.ROOT);
        doc.appendChild(root);
        // The note is written once, as the first child of the root, before any license element.
        root.appendChild(doc.createComment(License.NOTE));
        for (License license : licenses) {
            Element licenseElement = doc.createElement(License.LICENSE_TAG);
            // Names are sorted so the output does not depend on map order.
            for (String name : new TreeSet<>(license.getFieldNames())) {
                licenseElement.appendChild(createNameValue(doc, "Field", name, license.getFieldValue(name)));
            }
            for (String name : new TreeSet<>(license.getRestrictionNames())) {
                licenseElement.appendChild(createNameValue(doc, License.RESTRICTION, name, license.getRestriction(name)));
            }
            // A license with a null signature gets no signature element at all, so XMLVerifier
            // later leaves it out. An empty string still writes an element with an empty Value.
            if (license.getSignature() != null) {
                Element signature = doc.createElement(License.SIGNATURE);
                signature.setAttribute("Value", license.getSignature());
                licenseElement.appendChild(signature);
            }
            root.appendChild(licenseElement);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        // Indentation only adds whitespace between elements; attribute values are unchanged.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(os));
    }

    /**
     * Field and restriction entries share this shape: an element named by tag, carrying Name and
     * Value attributes.
     */
    private static Element createNameValue(Document doc, String tag, String name, String value) {
        Element element = doc.createElement(tag);
        element.setAttribute("Name", name);
        element.setAttribute("Value", value);
        return element;
    }
}
