/*
 * The MARVIN_ constants are the molecule file formats that MarvinConfig carries, and the
 * SINGLE_FIELD_ ones are those that SingleFieldConfig carries.
 */
package com.beldetia.ijc.export.api.config;

/**
 * The export formats; each config has one, and the exporter is looked up by it.
 */
public enum FileFormats {
    EXCEL_POI,
    MARVIN_SDF,
    MARVIN_RDF,
    MARVIN_MRV,
    DELINEATED_TEXT_CSV,
    DELINEATED_TEXT,
    SINGLE_FIELD_SMILES,
    SINGLE_FIELD_SMARTS,
    SINGLE_FIELD_CXSMILES,
    SINGLE_FIELD_CXSMARTS,
    SINGLE_FIELD_CXON,
    SINGLE_FIELD_INCHI
}
