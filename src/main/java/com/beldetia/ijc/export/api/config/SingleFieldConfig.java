/*
 * Holds the settings of an export that writes one structure field per record: the format name and
 * the field with its options. It shares the exportConfig root element with the other configs and
 * reports itself as a single-field format.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Settings of an export of one structure field, one record per line (SMILES, SMARTS, InChI, ...).
 */
@XmlRootElement(name = "exportConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class SingleFieldConfig extends ExportConfig {

    private String paramString;

    private FieldFormat namedField;

    public SingleFieldConfig() {
    }

    /**
     * Creates the settings of an export to the given format.
     *
     * @param paramString the MolExporter format name
     */
    public SingleFieldConfig(FileFormats extension, String description, String paramString, String dataTreeId,
            String entityId) {
        super(extension, description, dataTreeId, entityId);
        this.paramString = paramString;
    }

    /**
     * Overriding the base false lets code that holds only an ExportConfig tell this kind apart
     * without a type check.
     */
    @Override
    public boolean isSingleFieldFormat() {
        return true;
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
}
