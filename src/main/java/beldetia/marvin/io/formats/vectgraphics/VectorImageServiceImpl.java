/*
 * Implements the vector image service by returning a new EMF, EPS, PDF or SVG export module on
 * each call; no method uses its options argument.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.service.VectorImageService;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

public class VectorImageServiceImpl implements VectorImageService
{
    public MolExportModule createEmfExport(String options) throws MolExportException{
		return new EmfExport();
	}
	
	public MolExportModule createEpsExport(String options) throws MolExportException{
		return new EpsExport();
	}
	
	public MolExportModule createPdfExport(String options)throws MolExportException{
		return new PdfExport();
	}
	
	public  MolExportModule createSvgExport(String options) {
		return new SvgExport();
	}

}
