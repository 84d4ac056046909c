/*
 * Holds JAXB-bound settings for spreadsheet export: structure format and cell size, header row,
 * alignment and font. Like DelineatedTextConfig it uses field access and the root element name
 * "exportConfig", so the element name alone does not tell the two apart and the reader must choose
 * the class. The no-argument constructor keeps the field defaults: 200 by 150 pixels for
 * structures, and 0 or null, meaning unset, for the rest.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Settings of a spreadsheet export. Sizes are in pixels (structure) and points (header row); a value of 0 or below,
 * or null, means unset.
 */
@XmlRootElement(name = "exportConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExcelConfig extends ExportConfig {

    private static final int DEFAULT_STRUCTURE_WIDTH = 200;

    private static final int DEFAULT_STRUCTURE_HEIGHT = 150;

    private ExcelStructureFormat structureFormat;

    /**
     * These defaults also hold after unmarshalling a file that omits the size elements, because
     * JAXB creates the object through the no-argument constructor.
     */
    private int structureSizeWidth = DEFAULT_STRUCTURE_WIDTH;

    private int structureSizeHeight = DEFAULT_STRUCTURE_HEIGHT;

    private String structureTextFormat;

    /**
     * repeatRows, wrapHeaderText, headerRowHeight, align, vAlign, fontName and fontSize have
     * getters but no setters, so only unmarshalling fills them.
     */
    private boolean repeatRows;

    private String wrapHeaderText;

    /**
     * 0 by default, which counts as unset.
     */
    private int headerRowHeight;

    private String align;

    private String vAlign;

    private String fontName;

    private int fontSize;

    public ExcelConfig() {
    }

    /**
     * Sets only the structure format beyond the shared settings; the structure sizes keep their
     * defaults.
     */
    public ExcelConfig(FileFormats extension, String description, ExcelStructureFormat structureFormat,
            String dataTreeId, String entityId) {
        super(extension, description, dataTreeId, entityId);
        this.structureFormat = structureFormat;
    }

    public ExcelStructureFormat getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(ExcelStructureFormat structureFormat) {
        this.structureFormat = structureFormat;
    }

    public int getStructureSizeWidth() {
        return structureSizeWidth;
    }

    public void setStructureSizeWidth(int structureSizeWidth) {
        this.structureSizeWidth = structureSizeWidth;
    }

    public int getStructureSizeHeight() {
        return structureSizeHeight;
    }

    public void setStructureSizeHeight(int structureSizeHeight) {
        this.structureSizeHeight = structureSizeHeight;
    }

    /**
     * Returns the options of the structure format.
     *
     * @return extra options of the structure format, or null
     */
    public String getStructureTextFormat() {
        return structureTextFormat;
    }

    public void setStructureTextFormat(String structureTextFormat) {
        this.structureTextFormat = structureTextFormat;
    }

    /**
     * Returns whether master values are repeated in detail rows.
     *
     * @return true to repeat the master values in each detail row
     */
    public boolean isRepeatRows() {
        return repeatRows;
    }

    /**
     * Returns the wrapping of header texts.
     *
     * @return "true" or "false", null when unset
     */
    public String getWrapHeaderText() {
        return wrapHeaderText;
    }

    public int getHeaderRowHeight() {
        return headerRowHeight;
    }

    /**
     * Returns the horizontal text alignment.
     *
     * @return left, right or center; null when unset
     */
    public String getAlign() {
        return align;
    }

    /**
     * Returns the vertical text alignment.
     *
     * @return top, bottom or center; null when unset
     */
    public String getVAlign() {
        return vAlign;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }
}
