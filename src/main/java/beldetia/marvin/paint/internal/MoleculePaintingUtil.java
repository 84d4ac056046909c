/*
 * Static helpers used while painting molecules: turning a stored registration number into two
 * display lines, adjusting an atom's bond weight vector for label placement, placing plus signs
 * between reaction components, and finding an atom's parent graph and its R-group molecule. The
 * methods keep no state. decodeRegno relies on isReaction, and getRgMolecule relies on getParent
 * so that atoms inside an Sgroup are traced to the Sgroup's parent molecule.
 */
package beldetia.marvin.paint.internal;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoleculePaintingUtil {

	public static String[] decodeRegno(MoleculeGraph mg) {
		Molecule m = (mg instanceof Molecule) ? (Molecule) mg : null;
		if (m == null) {
			return null;
		}
		String regno = MPropHandler.getPropertyString(m, "$REGNO");
		if (regno != null && regno.length() > 2) {
			char first = regno.charAt(0);
			char second = regno.charAt(1);
			if ((first != 'M' && first != 'R')
					|| (second != 'I' && second != 'E')) {
				return new String[] { "Invalid regno:", regno };
			}
			// match with the molecule type
			boolean reaction = (first == 'R');
			// An empty molecule always gets the description, even when its type matches the M or R
			// prefix.
			if (m.isEmpty() || isReaction(m) != reaction) {
				return new String[] {
						((second == 'I') ? "Internal" : "External")
								+ (reaction ? " reaction" : " molecule"),
						"regno = " + regno.substring(2) };
			}
		}
		return null;
	}

	// if charge is != 0 display only on this side of atom
	static int bondweights(MolAtom atom, double[] weights, String label,
			CTransform3D preTransform) {
		atom.bondweights(weights, preTransform);
		// The direction comes from the vertical weight before the label rules below may zero it:
		// negative gives 1, positive gives -1, zero gives 0.
		int dir = (weights[1] < 0) ? 1 : (weights[1] > 0) ? -1 : 0;
		if (label != null) {
			int length = label.length();
			if (length > 1) { // full text label
				// For a two-character label, any lowercase letter clears the horizontal weight;
				// "Cl" differs from "CL", so it is cleared, while an all-uppercase pair keeps its
				// weight.
				if (length == 2 && !label.equals(label.toUpperCase()))
					weights[0] = 0; // second letter is small => show full text
			} else { // no label => show only charge
				weights[0] = 0;
			}
			// labels not starting with '[' get no vertical weight
			if (length >= 1 && label.charAt(0) != '[')
				weights[1] = 0.0;
		}
		return dir;
	}

	/**
	 * Adds one position for each component that has another component in the same group (index 0
	 * or 1) centered at or left of it (dx <= 0). The nearest such center by squared 3D distance is
	 * used. A component with no such neighbor adds no position.
	 */
	public static List<DPoint3> calculatePlusSignPositions(RxnMolecule rxmol) {
		List<DPoint3> plusSignPositions = new ArrayList<DPoint3>();

		// collect component centers
		DPoint3[][] centers = new DPoint3[2][];
		for (int i = 0; i < centers.length; i++) {
			int n = rxmol.getComponentCount(i);
			centers[i] = new DPoint3[n];
			for (int j = 0; j < n; j++) {
				centers[i][j] = rxmol.getCenter(i, j);
			}
		}

		// for each side
		for (int i = 0; i < centers.length; i++) {
			// for each component
			for (int j = 0; j < centers[i].length; j++) {

				// find closest component on the left side
				DPoint3 oj = centers[i][j];
				int kmin = -1;
				double rmin = 0;
				for (int k = 0; k < centers[i].length; k++) {
					if (j == k) { // do not allow to compare with self
						continue;
					}
					DPoint3 ok = centers[i][k];
					double dx = ok.x - oj.x;
					double dy = ok.y - oj.y;
					double dz = ok.z - oj.z;
					if (dx <= 0) {
						double dist2 = (dx * dx + dy * dy + dz * dz);
						if (kmin < 0 || dist2 < rmin) {
							kmin = k;
							rmin = dist2;
						}
					}
				}

				if (kmin >= 0) {
					Molecule mj = rxmol.getComponent(i, j);
					Molecule mk = rxmol.getComponent(i, kmin);
					DPoint3 ok = centers[i][kmin];
					double uj = GeomUtil.getMaxUFor(oj, ok,
							Arrays.asList(new Molecule[] { mj }));
					double uk = GeomUtil.getMinUFor(oj, ok, Arrays
							.asList(new Molecule[] { mk }));
					// u is the mean of the two GeomUtil parameters along the segment from oj to
					// ok. Example: oj=(4,0), ok=(0,0), uj=0.25 and uk=0.75 give u=0.5 and a plus
					// sign at x=2. The z coordinate is always set to 0.
					double u = (uj + uk) / 2f;

					DPoint3 okc = ok.clone();
					DPoint3 ojc = oj.clone();
					double x = ojc.x + u * (okc.x - ojc.x);
					double y = ojc.y + u * (okc.y - ojc.y);
					plusSignPositions.add(new DPoint3(x, y, 0));
				}
			}
		}

		return plusSignPositions;
	}

	/**
	 * Returns null when the atom has no parent, the parent has no document, or the document's main
	 * graph is not an RgMolecule.
	 */
	public static RgMolecule getRgMolecule(MolAtom atom) {
		RgMolecule rgMolecule = null;
		MoleculeGraph parent = getParent(atom);
		if (parent == null) {
			return null;
		}
		MDocument mDocument = parent.getDocument();
		if (mDocument != null) { // doc eltunhet, amikor kulso molekulaskeletbe
									// atokat peldaul delete-nel
			MoleculeGraph mainMoleculeGraph = mDocument.getMainMoleculeGraph();

			if (mainMoleculeGraph instanceof RgMolecule) {
				rgMolecule = (RgMolecule) mainMoleculeGraph;
			}
		}

		return rgMolecule;
	}

	public static MoleculeGraph getParent(MolAtom atom) {
		if (atom instanceof SgroupAtom) {
			return ((SgroupAtom) atom).getSgroup().getParentMolecule();
		}
		return atom.getParent();
	}

	public static boolean isReaction(Molecule m) {
		if (m instanceof RgMolecule) {
			// An RgMolecule counts as a reaction when its root does, checked recursively.
			return isReaction(((RgMolecule) m).getRoot());
		}
		return (m instanceof RxnMolecule);
	}

}
