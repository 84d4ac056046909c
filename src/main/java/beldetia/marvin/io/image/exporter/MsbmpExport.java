/*
 * Renders a molecule through the inherited image pipeline and encodes it as Windows BMP bytes;
 * convert passes a null progress monitor to doExportImage. The molecule source is handed to the
 * encoder with no saveSource check, and an IOException is wrapped in MolExportException.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.BmpEncoder;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class MsbmpExport extends ImageExport { // Windows BMP module

	public Object convert(Molecule mol) throws MolExportException {
		Image img = (Image)super.convert(mol);
		return doExportImage(img, null);
	}

	public byte[] doExportImage(Object imgo, MProgressMonitor pmon) throws
		MolExportException {
		BmpEncoder encoder = new BmpEncoder();
		if (imageScale > 0) {
      encoder.setScale(imageScale);
    }
		encoder.setMolSource(getMolSource());
		encoder.setImage((BufferedImage)imgo);
		try {
			return encoder.encode();
		} catch (IOException e) {
			throw new MolExportException(e);
		}
	}

}
