package com.beldetia.search;

/**
 * How query and target are aromatized before a search.
 */
public enum AromatizationMethod {
    /** One aromaticity model for query and target. */
    GENERAL
}
