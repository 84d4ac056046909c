/*
 * Renders a molecule and encodes it as PNG, with the bit depth held in bitsPerPixel, which open
 * resets to 32 before the inherited open and which parseOption may change. Both convert paths and
 * doExportImage go through encodeImage, which prints the error and returns null if encoding fails.
 * When transparency is on, paint flags the painter settings before drawing.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PngExport extends ImageExport {

	/**
	 * Public and mutable; its value is read when encodeImage runs.
	 */
	public int bitsPerPixel = 32;

	private static final long[] validBitrates = {1L, 2L, 4L, 8L, 24L, 32L};

	public Object convert(Molecule mol) throws MolExportException {
		Image img = (Image) super.convert(mol);
		return convert(img);
	}

	public Object convert(Image img) {
		if (isAlphaChannelEnabled()) {
			// An enabled alpha channel overrides any b option, so for example b8 still yields
			// depth 32.
			bitsPerPixel = 32;
		}
		return encodeImage(img);
	}

	/**
	 * Resets the bit depth to 32 before the options are parsed.
	 * @param fmtopts format options
	 * @param molsrc properties
	 */
	public Object open(String fmtopts, MPropertyContainer molsrc)
			throws MolExportException {
		bitsPerPixel = 32;
		return super.open(fmtopts, molsrc);
	}

	public byte[] doExportImage(Object img, MProgressMonitor pmon) {
		return encodeImage(img);
	}

	private byte[] encodeImage(Object img) {
		PngEncoder encoder = new PngEncoder();
		if (imageScale > 0) {
			encoder.setScale(imageScale);
		}
		encoder.setImage((BufferedImage) img);
		if (saveSource) {
			encoder.setMolSource(getMolSource());
		}
		encoder.setBitDepth(bitsPerPixel);
		byte[] data;
		try {
			data = encoder.encode();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
		return data;
	}


	/**
	 * bits/pixel: values 1, 2, 4, 8, 24, 32
	 */
	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		int ii = super.parseOption(opts, i);
		if(ii != i) {
			return ii;
		}

		char c = opts.charAt(i);
		if (c == 'b') {
			int j = findEndInt(opts, i+1);
			long k = readLong(opts, i+1, j, 10, "Bits/pixel");
			boolean contains = false;
			// Linear search over the six allowed depths; "b16" is rejected with a message that
			// quotes "b16".
			for (int l = 0; l < validBitrates.length && !contains; l++) {
				contains = validBitrates[l] == k;
			}
			if (!contains) {
				throw new IllegalArgumentException("Invalid bits/pixel option \"" +
						opts.substring(i, j) + "\". Valid values are 1, 2, 4, 8, 24, 32");
			}
			bitsPerPixel = (int)k;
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
		// Other words are skipped silently; the return value is the index of the separator or the
		// end of the string.
		if (lopt.equalsIgnoreCase("nosource")) {
			saveSource = false;
		}
		return i + lopt.length();
	}

	protected void paint(Molecule mol, MolPainter p, Object img, Dimension s) {
		MolPainterCommon common = p.getCommon();
		if (transparency) {
			// Set on the shared painter settings before super.paint so the drawing sees it.
			common.setPngTransparency(true);
		}
		super.paint(mol, p, img, s);
	}
}
