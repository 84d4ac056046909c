/*
 * Adds to the shared export settings what a molecule file writer needs: the format name, the
 * structure field with its options, the encoding, and switches for line endings, layout and field
 * names. JAXB stores it under the same exportConfig root element as the other configs and converts
 * the charset through CharsetAdapter. Only paramString, namedField and charset have setters; the
 * boolean switches keep their defaults or the values read from XML.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.nio.charset.Charset;

/**
 * Settings of a molecule file export (SDF, RDF, MRV): the structure field and the file options.
 */
@XmlRootElement(name = "exportConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class MarvinConfig extends ExportConfig {

    /**
     * The format name handed to the writer; options for the structure field's own values travel
     * separately in namedField.
     */
    private String paramString;

    private boolean multiStructure;

    private FieldFormat namedField;

    /**
     * JAXB has no built-in mapping for Charset, so the value goes through CharsetAdapter on both
     * reading and writing.
     */
    @XmlJavaTypeAdapter(CharsetAdapter.class)
    private Charset charset;

    private boolean osLineEndChar;

    /**
     * Defaults to true, so a config built in code, or read from XML that lacks this element, lays
     * out structures that have no coordinates.
     */
    private boolean generate2D = true;

    /**
     * Defaults to false, so field names keep their spaces unless a saved config turns this on.
     */
    private boolean removeSpaceFromColumn;

    /**
     * Used by JAXB; leaves the format, the field and the charset null and generate2D true.
     */
    public MarvinConfig() {
    }

    /**
     * Creates the settings of an export to the given format.
     *
     * @param paramString the MolExporter format name
     * @param multiStructure true for a format whose records hold more than one structure
     */
    public MarvinConfig(FileFormats extension, String description, String paramString, boolean multiStructure,
            String dataTreeId, String entityId) {
        super(extension, description, dataTreeId, entityId);
        this.paramString = paramString;
        this.multiStructure = multiStructure;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }

    /**
     * Returns the structure field.
     *
     * @return the structure field and its format options; null until set
     */
    public FieldFormat getNamedField() {
        return namedField;
    }

    public void setNamedField(FieldFormat namedField) {
        this.namedField = namedField;
    }

    /**
     * Returns the file encoding.
     *
     * @return the file encoding, null for the exporter's default
     */
    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * Returns whether lines end with the platform line separator.
     *
     * @return true to end lines with the platform line separator
     */
    public boolean isOsLineEndChar() {
        return osLineEndChar;
    }

    /**
     * Returns whether structures without coordinates are laid out.
     *
     * @return true to lay out structures that have no coordinates
     */
    public boolean isGenerate2D() {
        return generate2D;
    }

    /**
     * Returns whether spaces are removed from field names.
     *
     * @return true to write field names in camel case, without spaces
     */
    public boolean isRemoveSpaceFromColumn() {
        return removeSpaceFromColumn;
    }
}
