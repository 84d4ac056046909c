/*
 * Renders a molecule with the inherited image pipeline and encodes it as TIFF, passing imageScale
 * as it stands; an IOException becomes a MolExportException carrying only its message.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.TiffEncoder;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class TiffExport extends ImageExport {
	public Object convert(Molecule mol) throws MolExportException {
		TiffEncoder tiffEncoder = new TiffEncoder();
		tiffEncoder.setImage((BufferedImage)super.convert(mol));
		tiffEncoder.setScale(imageScale);
		try {
			return tiffEncoder.encode();
		} catch (IOException ex) {
			throw new MolExportException(ex.getMessage());
		}
	}
}
