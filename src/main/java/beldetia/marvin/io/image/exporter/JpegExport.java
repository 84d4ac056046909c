/*
 * Renders a molecule through the inherited image pipeline and encodes the resulting BufferedImage
 * as JPEG bytes, with scale, embedded source text and quality taken from fields set while options
 * are parsed. open resets the quality to 90 before the inherited open runs, so a Q option read by
 * parseOption can replace it. convert reports encoder failures as MolExportException, while
 * doExportImage prints the message and returns null.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

// default quality: 90
public class JpegExport extends ImageExport {

	public Object convert(Molecule mol) throws MolExportException {
		BufferedImage img = (BufferedImage)super.convert(mol);
		return convert(img);
	}

	public Object convert(BufferedImage img) throws MolExportException {
		JpegEncoder encoder = new JpegEncoder();
		// A zero or negative scale leaves the encoder's own scale untouched.
		if (imageScale > 0) encoder.setScale(imageScale);
		encoder.setImage(img);
		if (saveSource) encoder.setMolSource(getMolSource());
		encoder.setQuality(qualityValue);
		try {
			return encoder.encode();
		} catch (IOException e) {
			throw new MolExportException(e);
		}
	}

	/**
	 * Jpeg default quality : 90
	 * @param fmtopts format options
	 * @param molsrc properties
	 */
	public Object open(String fmtopts, MPropertyContainer molsrc) throws MolExportException {
		qualityValue = 90;
		return super.open(fmtopts, molsrc);
	}

	public byte[] doExportImage(Object img, MProgressMonitor pmon) {
		JpegEncoder encoder = new JpegEncoder();
		if (imageScale > 0) encoder.setScale(imageScale);
		encoder.setImage((BufferedImage)img);
		if (saveSource) encoder.setMolSource(getMolSource());
		encoder.setQuality(qualityValue);
		try {
			return encoder.encode();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return null;
		}
	}


	/**
	 * quality (%): values from 0 to 100
	 */
	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		// The inherited options are tried first; a changed index means they consumed the text.
		int ii = super.parseOption(opts, i);
		if(ii != i) {
			return ii;
		}

		char c = opts.charAt(i);
		if (c == 'Q') {
			int j = findEndInt(opts, i+1);
			// For example, "Q75" reads 75 and returns the index just past the digits; a value
			// outside 0 to 100 throws.
			long k = readLong(opts, i+1, j, 10, "Quality (Q)");
			if (k < 0 || k > 100) {
				throw new IllegalArgumentException("Invalid quality (Q) argument");
			}
			qualityValue = (int)k;
			return j;
		}
		// reading a word option up to the next separator
		int j;
		for (j = i; j < opts.length(); j++) {
			c = opts.charAt(j);
			if (" ,\n\r\t".indexOf(c) >= 0) {
				break;
			}
		}
		String lopt = opts.substring(i, j);
		// Matching ignores case, and any other word is skipped without error.
		if (lopt.equalsIgnoreCase("nosource")) {
			saveSource = false;
		}
		return i + lopt.length();
	}

}
