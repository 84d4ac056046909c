/*
 * Lists the ways a structure cell can be written to a spreadsheet; each constant carries a
 * lower-case name and a flag that tells whether the output is a picture rather than text or add-in
 * data.
 */
package com.beldetia.ijc.export.api.config;

/**
 * How structures are written to a spreadsheet: as pictures (EMF, PNG, JPEG), as text (SMILES) or for the
 * spreadsheet add-in (JC4XL).
 */
public enum ExcelStructureFormat {
    JC4XL("jc4xl", false),
    EMF("emf", true),
    PNG("png", true),
    JPEG("jpeg", true),
    SMILES("smiles", false);

    private final String name;
    private final boolean image;

    ExcelStructureFormat(String name, boolean image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public boolean isImage() {
        return image;
    }
}
