/*
 * Holds JAXB-bound settings for separated-value text export, read and written field by field. JAXB
 * builds objects through the no-argument constructor, so field initializers set the defaults an
 * unmarshalled file keeps when an element is missing. The other constructor passes the shared
 * settings to ExportConfig and sets the separator.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.nio.charset.Charset;

/**
 * Settings of a text export with separated values (CSV, TXT).
 */
@XmlRootElement(name = "exportConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class DelineatedTextConfig extends ExportConfig {

    private char separator;

    /**
     * Stored in XML as the charset's name through CharsetAdapter.
     */
    @XmlJavaTypeAdapter(CharsetAdapter.class)
    private Charset charset;

    private String structureFormat;

    /**
     * Defaults to true and has no setter, so only unmarshalling changes it.
     */
    private boolean includeFieldNamesAsHeader = true;

    public DelineatedTextConfig() {
    }

    public DelineatedTextConfig(FileFormats extension, String description, char separator, String dataTreeId,
            String entityId) {
        super(extension, description, dataTreeId, entityId);
        this.separator = separator;
    }

    public char getSeparator() {
        return separator;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    /**
     * Returns the file encoding.
     *
     * @return the file encoding, null for the platform default
     */
    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * Returns the format of structures.
     *
     * @return the MolExporter format of structures, null for the default (SMILES without explicit hydrogens)
     */
    public String getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(String structureFormat) {
        this.structureFormat = structureFormat;
    }

    public boolean isIncludeFieldNamesAsHeader() {
        return includeFieldNamesAsHeader;
    }
}
