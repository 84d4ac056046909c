/*
 * Factory for export modules that write EMF, EPS, PDF or SVG, each set up by an option string.
 * Only the SVG factory declares no MolExportException.
 */
package beldetia.formats.service;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

/**
 * Creates the export modules of the vector image formats.
 */
public interface VectorImageService {

    MolExportModule createEmfExport(String options) throws MolExportException;

    MolExportModule createEpsExport(String options) throws MolExportException;

    MolExportModule createPdfExport(String options) throws MolExportException;

    MolExportModule createSvgExport(String options);
}
