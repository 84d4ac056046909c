/*
 * Holds the settings that every export config shares, which JAXB reads and writes through the
 * fields themselves, not through the accessors. Subclasses add their format-specific settings and
 * declare the exportConfig root element, and JAXB creates them through the no-argument
 * constructor. The two field lists are the live lists held by the object, so callers fill and edit
 * them in place instead of replacing them.
 */
package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one export: the format, the source (a data tree or an entity) and the exported fields. Saved as XML
 * (JAXB); every concrete config has the root element {@code exportConfig}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ExportConfig {

    /**
     * The format of this export; it is null after the no-argument constructor until a setter or
     * JAXB fills it.
     */
    private FileFormats extension;

    private String description;

    private String dataTreeId;

    private String entityId;

    /**
     * Each reference is written as its own repeated exportedField element with no wrapper element;
     * the list starts empty, so a config built in code never hands out null here.
     */
    @XmlElement(name = "exportedField")
    private List<FieldReference> exportedFields = new ArrayList<>();

    /**
     * Holds field ids as plain strings, each written as a repeated conditionalFormattingField
     * element.
     */
    @XmlElement(name = "conditionalFormattingField")
    private List<String> conditionalFormattingFields = new ArrayList<>();

    protected ExportConfig() {
    }

    protected ExportConfig(FileFormats extension, String description, String dataTreeId, String entityId) {
        this.extension = extension;
        this.description = description;
        this.dataTreeId = dataTreeId;
        this.entityId = entityId;
    }

    public FileFormats getExtension() {
        return extension;
    }

    public void setExtension(FileFormats extension) {
        this.extension = extension;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataTreeId() {
        return dataTreeId;
    }

    public void setDataTreeId(String dataTreeId) {
        this.dataTreeId = dataTreeId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns whether the format holds one field only.
     *
     * @return true when the format holds one field only
     */
    public boolean isSingleFieldFormat() {
        // SingleFieldConfig overrides this to return true, while MarvinConfig and
        // EmptyExportConfig keep this false.
        return false;
    }

    /**
     * Returns the exported fields.
     *
     * @return the exported fields, in column order; the list can be changed
     */
    public List<FieldReference> getExportedFields() {
        // Returns the stored list itself, not a copy, so adding or removing entries changes both
        // what is exported and what JAXB writes out.
        return exportedFields;
    }

    /**
     * Returns the fields that the conditional formatting reads.
     *
     * @return the ids of the fields whose unmasked values the conditional formatting reads; the list can be changed
     */
    public List<String> getConditionalFormattingFields() {
        return conditionalFormattingFields;
    }
}
