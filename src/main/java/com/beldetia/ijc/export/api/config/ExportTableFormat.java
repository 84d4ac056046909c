/*
 * Lets an exporter ask the host, field by field, how headers and cells look, how wide columns and
 * how tall rows are, and which number pattern applies. HeaderFormatInfo bundles the values for one
 * header and TextFormatInfo those for one cell. An exporter can ask
 * getConditionalFormattingFieldId for the field whose unmasked value it then passes as the third
 * argument of getTextFormatInfo.
 */
package com.beldetia.ijc.export.api.config;

import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Font;

/**
 * How the host shows the exported fields (header texts, cell texts, colours, fonts, sizes), for exports that follow
 * it. Methods return null or an absent value where the host has nothing to say.
 */
public interface ExportTableFormat {

    HeaderFormatInfo getHeaderFormatInfo(String fieldId);

    /**
     * Returns how a cell of the field shows its value.
     *
     * @param value the (possibly masked) value of the cell
     * @param unmaskedValue the value that conditional formatting reads, or null
     */
    TextFormatInfo getTextFormatInfo(String fieldId, Object value, Object unmaskedValue);

    /**
     * Absent, not null, when the host gives no width for the field; getRowHeight follows the same
     * rule.
     */
    Optional<Integer> getColumnWidth(String fieldId);

    Optional<Integer> getRowHeight();

    /**
     * A null pattern means the host gives no number pattern for this field.
     */
    String getNumberFormatPattern(String fieldId);

    /**
     * Returns the field that the conditional formatting of a field reads.
     *
     * @return the field whose unmasked values the conditional formatting of the field reads
     */
    Optional<String> getConditionalFormattingFieldId(String fieldId);

    interface HeaderFormatInfo {

        String getText();

        Color getBackground();

        Font getFont();

        /**
         * Returns the alignment of the header text.
         *
         * @return 0 left, 1 center, 2 right, 3 justify
         */
        int getAlignment();
    }

    /**
     * Values for one cell; the two alignment getters use different codes, so they must not be
     * mixed up: 0 means left horizontally but center vertically.
     */
    interface TextFormatInfo {

        String getValueAsText();

        Color getForeground();

        Color getBackground();

        Font getFont();

        /**
         * Returns the horizontal alignment of the cell text.
         *
         * @return 0 left, 1 center, 2 right, 3 justify
         */
        int getHorizontalAlignment();

        /**
         * Returns the vertical alignment of the cell text.
         *
         * @return 1 top, 0 center, 3 bottom
         */
        int getVerticalAlignment();

        boolean getLineWrap();
    }
}
