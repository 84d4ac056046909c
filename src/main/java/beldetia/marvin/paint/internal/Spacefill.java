/*
 * Builds and caches shaded ball images for space-filling atom drawing. getAtomImage picks a cache
 * slot from the atom's set, residue or element, depending on the display options given to the
 * constructor. On a cache miss it builds a 256-entry palette that blends the atom's colour with
 * the background or with white. It then renders a circle whose pixel indices grow with distance
 * from an up-left highlight. The cache is filled lazily and shared by every atom that maps to the
 * same slot.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

public class Spacefill {

	private final Color bgcolor;
	private final DefaultMoleculeStates painter;
	private final double mag;
	/**
	 * Cache of ball images keyed by the slot index from getAtomImage. It is null until the first
	 * call, then starts with 139 slots and grows by doubling.
	 */
	private Image[] images;
	private final int colorScheme;
	private final boolean setColoringEnabled;

	//-----------------------------------------------------------------------------------------------------------------
	public Spacefill(Color bgColor, DefaultMoleculeStates painter, double magnification, int opts) {
		bgcolor = bgColor;
		this.painter = painter;
		mag = magnification;
		images = null;
		// Only the colour-scheme bits of opts are kept here; the set-colouring flag is read
		// separately below.
		colorScheme = opts & DispOptConsts.COLORS_MASK;
		setColoringEnabled = (opts & DispOptConsts.SET_SCHEME_FLAG) != 0;
	}


	//-----------------------------------------------------------------------------------------------------------------
	public Image getAtomImage(MolAtom atom, MoleculeGraph molg) {
		// Az atomhoz tartozo kep lekerese (PeptideColors!)
		final int seq = atom.getSetSeq();
		int index;

		// Atoms in a nonzero set, when set colouring is on, get slots above the first 139, so they
		// never share an image with the scheme-based keys.
		if (seq != 0 && setColoringEnabled) {
			index = 139 + seq;
		} else if (colorScheme == DispOptConsts.SHAPELY_SCHEME) {
			index = atom.getResidueType();
		} else if (colorScheme == DispOptConsts.GROUP_SCHEME) {
			index = atom.getResidueSeq() & 127;
		} else {
			index = atom.getAtno();
		}

		if (images == null) {
			images = new Image[139];
		}

		// Negative keys fall back to slot 0 instead of failing the array access.
		if (index < 0) {
			index = 0;
		}
		// The array is grown by doubling it once; for example, key 150 with 139 slots gives 278
		// slots.
		if (index >= images.length) {
			Image[] tmp = new Image[2 * images.length];
			System.arraycopy(images, 0, tmp, 0, images.length);
			images = tmp;
		}

		// The first atom that reaches a slot fixes its colour and radius; later atoms with the
		// same key reuse that image.
		if (images[index] == null) {
			Color color = painter.getColor(atom, molg.getDocument());
			int rbg = bgcolor.getRed();
			int gbg = bgcolor.getGreen();
			int bbg = bgcolor.getBlue();
			int rfg = color.getRed();
			int gfg = color.getGreen();
			int bfg = color.getBlue();
			// Compares summed RGB: for example, black background (0) with red (255) counts as
			// darkbg.
			boolean darkbg = rbg + gbg + bbg < rfg + gfg + bfg;

			byte[] red = new byte[256];
			byte[] green = new byte[256];
			byte[] blue = new byte[256];

			for (int i = 0; i < 256; i++) {
				double d = (double) i / 256;
				if (darkbg) {
					// Palette entry 0 is the atom colour and entries move toward the background
					// colour. For red on black, entry 128 is red 255 + (0 - 255) * 0.5 + 0.5 =
					// 128.
					red[i] = (byte) (rfg + (rbg - rfg) * d + .5);
					green[i] = (byte) (gfg + (gbg - gfg) * d + .5);
					blue[i] = (byte) (bfg + (bbg - bfg) * d + .5);
				} else {
					// On a lighter background the palette runs from white at entry 0 toward the
					// atom colour.
					red[i] = (byte) (255 + (rfg - 255) * d + .5);
					green[i] = (byte) (255 + (gfg - 255) * d + .5);
					blue[i] = (byte) (255 + (bfg - 255) * d + .5);
				}
			}

			// Entry 0 is the transparent index, so the untouched zero pixels outside the circle
			// show through.
			IndexColorModel icm = new IndexColorModel(8, 256, red, green, blue, 0);

			// Schemes after CPK use a fixed radius of 1.5; otherwise the element's covalent radius
			// is used. With mag 20 and radius 1.5, the ball is 30 pixels in radius and 60 pixels
			// wide.
			double covr = (colorScheme > DispOptConsts.CPK_SCHEME) ? 1.5 : MolAtom.covalentRadiusOf(atom.getAtno(), 1);
			int radius = (int) (covr * mag + .5);
			int n = 2 * radius;

			// A zero-size image is not cached, so every later call for this slot builds the
			// palette again and returns null again.
			if (n == 0) {
				return null;
			}
			byte[] pix = new byte[n * n];

			// Moving the distance origin by a third of the radius up and left puts the brightest
			// spot off-centre, which gives the 3D look.
			int hx = radius / 3; // body rovidebb 3-adrak x,y iranyban

			for (int y = -radius + 1; y <= radius; y++) {
				int x0 = (int) (Math.sqrt(radius * radius - y * y) + .5);

				// Start of this row's run within the flat n-by-n buffer, centred horizontally.
				int i = n * (radius + y) + radius - x0;

				for (int x = -x0; x < x0; x++) {
					int xx = x + hx;
					int yy = y + hx;

					int r = (int) (Math.sqrt(xx * xx + yy * yy) + .5);

					// A pixel at the highlight would get index 0, which is transparent, so it is
					// forced to 1. Other pixels get 175 * r / radius, for example 175 at one
					// radius from the highlight.
					pix[i++] = (r <= 0) ? 1 : (byte) (175 * r / radius);
				}
			}

			images[index] = Toolkit.getDefaultToolkit().createImage(
					new MemoryImageSource(n, n, icm, pix, 0, n));
		}
		return images[index];
	}
}
