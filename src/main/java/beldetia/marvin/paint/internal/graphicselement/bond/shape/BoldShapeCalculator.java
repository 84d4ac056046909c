package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * This is the shape calculation algorithm for the bold bond type. This algorithm takes in account the
 * trapezoidal shape required when these bond types are connected in a very specific way, thus looking
 * a little bit nicer.
 */
public class BoldShapeCalculator implements ShapeCalculator
{
	/**
	 * This is a mutable static shared by all instances and subclasses. While it is 0.0, every EPS
	 * term in this class adds nothing.
	 */
	protected static double EPS = 0.0;

	@Override
	public Shape getShape(MolBond bond, BondConfigurer configuration) {
		// Length between the drawn end points, in the same units as the widths.
		double length = configuration.getEndingPoints(bond)[0].distance(configuration.getEndingPoints(bond)[1]);
		double width = configuration.getBoldLineWidth();
		double[] offsets = getOffsets(bond, configuration);
		Path2D polygon = new Path2D.Double();
		// Bond-local frame with atom 1 at the origin, atom 2 at (length, 0) and the width centred
		// on the x axis. Atom 1 offsets move corners toward -x and atom 2 offsets toward +x, so a
		// positive offset lengthens the shape past its atom. All zeros give a plain rectangle with
		// both wedge points on the axis.
		polygon.moveTo(-offsets[2], offsets[3]); // Atom 1 side wedge corner point
		polygon.lineTo(-offsets[0], -width/2); //Atom 1 top side corner point
		polygon.lineTo(length+offsets[4], -width/2); //Atom 2 top side corner point
		polygon.lineTo(length+offsets[6], offsets[7]); //Atom 2 side wedge corner point
		polygon.lineTo(length+offsets[5], width/2); //Atom 2 bottom side corner point
		polygon.lineTo(-offsets[1], width/2); //Atom 1 bottom side corner point
		polygon.closePath();
		return polygon;
	} 
	
	/**
	 * This method returns with the 8 offsets used to calculate the trapezoid shape. The offsets are in the following order:
	 * a1Top, a1Bottom, a1Length, a1LengthOffset, a2Top, a2Bottom, a2Length, a2LengthOffset. The order of the offsets are 
	 * the positive angle, then the negative angle offset.
	 */
	protected double[] getOffsets(MolBond bond, BondConfigurer configuration) {
		// An end whose label is visible keeps four zero offsets, so the shape ends flat at that
		// atom.
		double[] offsets = new double[8];
		//Treat atom1
		if (!configuration.isLabel1Visible(bond)) {
			AngleProvider a1A = new AngleProvider(
					bond.getAtom1(), 
					BondGeometry.getConnectingBondsRelativeTangent(bond, bond.getAtom1()), 
					configuration);
			System.arraycopy(
					calculateOffsetsAt(a1A, bond, configuration),
					0, offsets, 0, 4);
		}
		//Treat atom2
		if (!configuration.isLabel2Visible(bond)) {
			// Atom 2's angles come from the inverse relative tangent; its offsets go to slots 4 to
			// 7, which getShape adds to length.
			AngleProvider a2A = new AngleProvider(
					bond.getAtom2(), 
					BondGeometry.getConnectingBondsRelativeTangentInverse(bond, bond.getAtom2()), 
					configuration);
			System.arraycopy(
					calculateOffsetsAt(a2A, bond, configuration),
					0, offsets, 4, 4);
		}
		return offsets;
	}
	
	/**
	 * Calculates the offsets for one end
	 */
	protected double[] calculateOffsetsAt(AngleProvider angles, MolBond bond, BondConfigurer configuration) {
		double[] offsets = new double[4];
		double baseBondWidth = getBondWidth(bond, configuration, angles.atom);
		//If this atom has connecting points on both sides then we calculate the offsets as if it would be 
		//a simple bold bond and then cut the shape to fit to the connecting bonds on each side. For two connecting
		//bonds on each site we use the common solution as on any on side angles.
		if (angles.bondCountOnSideOf(AngleId.MIN_POSITIVE) > 0 
				&& angles.bondCountOnSideOf(AngleId.MAX_NEGATIVE) > 0) {
			// The top offset is negated, while the bottom keeps its sign.
			offsets[0] = -calculateOffsetForBothSideFitting(
					AngleId.MIN_POSITIVE, angles, baseBondWidth, configuration);
			offsets[1] = calculateOffsetForBothSideFitting(
					AngleId.MAX_NEGATIVE, angles, baseBondWidth, configuration);
			// A bold neighbour on either side puts the wedge point on the axis (x = EPS, y left at
			// 0) instead of at the edge intersection.
			if (angles.isBoldBondAt(AngleId.MIN_POSITIVE)
					|| angles.isBoldBondAt(AngleId.MAX_NEGATIVE)) {
				offsets[2] = EPS;
			}
			else {
				Point2D centerOffsetVector = calculateCenterOffsetForTwoConnectingBond(angles, 
						configuration);
				offsets[2] = centerOffsetVector.getX();
				offsets[3] = centerOffsetVector.getY();
			}
		} 
		//If there are connecting bonds on one side only then we calculate the offsets for that side.
		else if (angles.bondCountOnSideOf(AngleId.MIN_POSITIVE) > 0) {
			double[] offs = calculateOffsetsForAngle(
					angles, AngleId.MIN_POSITIVE, bond, configuration, baseBondWidth);
			// Positive side: top and bottom swap and change sign, wedge x changes sign, and wedge
			// y is kept.
			offsets[0] = -offs[1];
			offsets[1] = -offs[0];
			offsets[2] = -offs[2];
			offsets[3] = offs[3];
		} //Atom at positive
		else if (angles.bondCountOnSideOf(AngleId.MAX_NEGATIVE) > 0) {
			double[] offs = calculateOffsetsForAngle(angles, AngleId.MAX_NEGATIVE, bond, configuration, baseBondWidth);
			offsets[0] = offs[0];
			offsets[1] = offs[1];
			offsets[2] = offs[2];
			offsets[3] = offs[3];
		} //Atom at negative
		// With no fitting bond on either side all four stay zero, giving a flat end.
		return offsets;
	}
	
	/**
	 * Enumeration for easier handling of sides. It helps to avoid a bunch of if's when 
	 * calculating the offsets individually.
	 */
	private enum AngleId {
		MIN_POSITIVE,
		MAX_POSITIVE,
		MIN_NEGATIVE,
		MAX_NEGATIVE;
		
		/**
		 * Pairs the nearest and farthest bond of the same sign. The default branch is reached only
		 * if a constant is added without a case.
		 */
		public AngleId getSidePair() {
			AngleId id;
			switch (this) {
				case MAX_NEGATIVE: id = MIN_NEGATIVE; break;
				case MAX_POSITIVE: id = MIN_POSITIVE; break;
				case MIN_NEGATIVE: id = MAX_NEGATIVE; break;
				case MIN_POSITIVE: id = MAX_POSITIVE; break;
				default:
					throw new IncompatibleClassChangeError();
			}
			return id;
		}		
	}
	/**
	 * This helper class aids us when calculating the offsets. Since we need to calculate the offsets in real world 
	 * coordinates we have to track and provide the bond lines and relative angles they have to the bold bond.
	 */
	protected static class AngleProvider {
		private final MolAtom atom;
		private final double[] angles;
		private final BondConfigurer bondDrawingConfiguration;
		private int positiveCount = 0;
		private int negativeCount = 0;
		private int maxNegativeValueIdx = -1;
		private int minNegativeValueIdx = -1;
		private int maxPositiveValueIdx = -1;
		private int minPositiveValueIdx = -1;
		
		/**
		 * angles[i] must belong to atom.getBond(i); the index fields below hold these bond
		 * indices.
		 */
		public AngleProvider(MolAtom atom, double[] angles, BondConfigurer configuration) {
			super();
			this.angles = angles;
			this.atom = atom;
			this.bondDrawingConfiguration = configuration;
			int[] indices = new int[angles.length];
			for (int i = 0 ; i < angles.length ; i++ ) {
				indices[i] = i;
			}
			initialize(preFilterIndices(indices));
		}
				
		/**
		 * Filters out the bonds to be ignored in drawing of the shape.
		 */
		private int[] preFilterIndices(int[] indices) {
			
			// Once any bold bond with a nonzero angle is present, every non-bold bond is filtered
			// out, so only bold neighbours shape this end.
			boolean hasBoldBond = hasBoldBond(indices);
			int[] retval = indices;
			int j = 0;
			for (int i = 0 ; i < indices.length ; i++) {
				if (
						(hasBoldBond && !isBoldBondAtIndex(indices[i]))
						|| !isFittingToBond(atom, atom.getBond(indices[i]))
					) {
					// j counts the elements already removed, so i-j is where original element i
					// now sits in the shrunk copy. The bond index itself is still read from the
					// untouched indices array.
					retval = copyArrayWithoutElementAt(retval, i-j);
					j++;
				}
			}
			return retval;
		}
		
		/**
		 * Initializes the index fields that indicate to the bond angles to be used in calculation.
		 */
		private void initialize(int[] indices) {
			// Only the counts are reset here; the index fields keep values from earlier passes.
			// They are read only while the matching count is above zero, and every in-band angle
			// of a sign updates both indices of that sign, so a positive count means both were set
			// in this pass.
			negativeCount = 0;
			positiveCount = 0;
			gatherNamedAngles(indices);
			// Two bold bonds on the same side less than π/24 (7.5°) apart count as one. The one
			// whose angle is closer to zero is dropped and everything is recomputed. Each
			// recursion removes one index, so it terminates.
			if ((negativeCount > 1)
					&& (Math.abs(angles[maxNegativeValueIdx]-angles[minNegativeValueIdx]) < 0.5*Math.PI/12)
					&& isBoldBondAtIndex(maxNegativeValueIdx)
					&& isBoldBondAtIndex(minNegativeValueIdx)) {
				// Always found, since maxNegativeValueIdx was taken from indices in this pass.
				int idx = searchValueIdx(indices, maxNegativeValueIdx);
				initialize(copyArrayWithoutElementAt(indices, idx));
			}
			if ((positiveCount > 1)
					&& (Math.abs(angles[minPositiveValueIdx]-angles[maxPositiveValueIdx]) < 0.5*Math.PI/12)
					&& isBoldBondAtIndex(minPositiveValueIdx)
					&& isBoldBondAtIndex(maxPositiveValueIdx)) {
				int idx = searchValueIdx(indices, minPositiveValueIdx);
				initialize(copyArrayWithoutElementAt(indices, idx));
			}
		}
		
		/**
		 * Fills up the fields with the bond angles
		 */
		private void gatherNamedAngles(int[] indices) {
			double maxNegative = -Double.MAX_VALUE;
			double minPositive = Double.MAX_VALUE;
			// -Double.MIN_VALUE is the negative value closest to zero, so any negative angle
			// replaces it; Double.MIN_VALUE plays the same role for the positive maximum.
			double minNegative = Double.MIN_VALUE*-1;
			double maxPositive = Double.MIN_VALUE;
			
			for (int index: indices) {
				// Angles within π/24 (7.5°) of zero are ignored for every bond. Non-bold bonds
				// must also stay below the upper bound, while bold bonds have none.
				if (
						(
								isBoldBondAtIndex(index)
								&& (Math.abs(angles[index])>0.5*Math.PI/12)
						)
						|| (!isBoldBondAtIndex(index)
								&& (Math.abs(angles[index])>0.5*Math.PI/12)
								&& (Math.abs(angles[index])<3.0106929596902186))
				) {
					if ((angles[index] < 0.0) && (angles[index] > maxNegative)) {
						maxNegative = angles[index];
						this.maxNegativeValueIdx = index;
					}
					if ((angles[index] < 0.0) && (angles[index] < minNegative)) {
						minNegative = angles[index];
						this.minNegativeValueIdx = index;
					}
					if ((angles[index] > 0.0) && (angles[index] > maxPositive)) {
						maxPositive = angles[index];
						this.maxPositiveValueIdx = index;
					}
					if ((angles[index] > 0.0) && (angles[index] < minPositive)) {
						minPositive = angles[index];
						this.minPositiveValueIdx = index;
					}
					if (angles[index] < 0.0) {
						this.negativeCount++;
					}
					if (angles[index] > 0.0) {
						this.positiveCount++;
					}
				}
			}
		}
		
		private int searchValueIdx(int[] values, int value) {
			for (int i = 0 ; i < values.length ; i++) {
				if (values[i] == value) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Checks for bold bonds adjacent to this atom to tailor the calculation algorithm a little bit.
		 */
		private boolean hasBoldBond(int[] indices) {
			for (int index : indices) {
				if (isBoldBondAtIndex(index) && angles[index] != 0) {
					return true;
				}
			}
			return false;
		}
		
		private boolean isBoldBondAtIndex(int i) {
			return BondTypeUtil.isConsideredBoldBondAtAtom(atom.getBond(i), atom);
		}
		
		/**
		 * Checks if the target bond is fitting to the model used.
		 */
		private boolean isFittingToBond(MolAtom atom, MolBond target) {
			if (target == null) {
				return false;
			}
			
			boolean retval = true;
			retval &= (target.getType() != 2 
					|| DoubleBondAlignment.Value.ALIGN_CENTER != DoubleBondAlignment.getAlignmentOf(target,bondDrawingConfiguration.isLabel1Visible(target),bondDrawingConfiguration.isLabel2Visible(target)));
			retval &= (target.getFlags() & MolBond.STEREO1_MASK) != MolBond.STEREO1_MASK;
			retval &= ((target.getFlags() & 0xC0) == 0) || (target.getFlags() & 0x100) != 0;
			BondType t = target.getBondType();
			retval &= t != BondType.SINGLE_OR_DOUBLE;
			retval &= (t != BondType.COORDINATE || bondDrawingConfiguration.getCoordinateBondStyle() == CoordinateBondStyle.SOLID || target.getAtom1() == atom);
			if (t == BondType.ANY) {
				AnyBondStyle s = bondDrawingConfiguration.getAnyBondStyle();
				if (s == AnyBondStyle.AUTO) {
					s = AnyBondStyle.getStyleFromPropertiesOf(target);
				}
				retval &= s == AnyBondStyle.SOLID;
			}
			return retval;
		}
		
		/**
		 * Helper method to delete one element from an array.
		 */
		private int[] copyArrayWithoutElementAt(int[] array, int idx) {
			// idx must lie in 0..length-1, and the input is left unchanged. Example: [3,5,7]
			// without index 1 gives [3,7].
			int[] retval = new int[array.length-1];
			System.arraycopy(array, 0, retval, 0, idx);
			System.arraycopy(array, idx+1, retval, idx, array.length-idx-1);
			return retval;
		}
		
		/**
		 * This method returns the number of connecting bonds at one side of the bond.
		 */
		public int bondCountOnSideOf(AngleId id) {
			// MIN_ and MAX_ of one sign share a count.
			int count;
			switch (id) {
				case MIN_NEGATIVE:
				case MAX_NEGATIVE: count = this.negativeCount; break;
				
				case MIN_POSITIVE:
				case MAX_POSITIVE: count = this.positiveCount; break;
				
				default: throw new IncompatibleClassChangeError();
			}
			return count;
		}
		
		/**
		 * Returns with the object that this object uses as a base to calculate the offsets. 
		 * For exact id's see the AngleId enum.
		 */
		public MolBond getConnectingBond(AngleId id) {
			MolBond bond;
			switch (id) {
				// An empty side gives null here, and getConnectionAngle gives 0 for it.
				case MIN_POSITIVE: bond = this.positiveCount > 0
						? atom.getBond(this.minPositiveValueIdx)
						: null; break;
				case MAX_POSITIVE: bond = this.positiveCount > 0
						? atom.getBond(this.maxPositiveValueIdx)
						: null; break;
				case MIN_NEGATIVE: bond = this.negativeCount > 0
						? atom.getBond(this.minNegativeValueIdx)
						: null; break;
				case MAX_NEGATIVE: bond = this.negativeCount > 0
						? atom.getBond(this.maxNegativeValueIdx)
						: null; break;
				
				default: throw new IncompatibleClassChangeError();
			}
			return bond;
		}
		
		/**
		 * Returns with the angle of the connecting bond based on the provided id. For exact id's see 
		 * the AngleId enum.
		 */
		public double getConnectionAngle(AngleId id) {
			double d;
			switch (id) {
				case MIN_POSITIVE: d = this.positiveCount > 0
						? angles[this.minPositiveValueIdx]
						: 0; break;
				case MAX_POSITIVE: d = this.positiveCount > 0
						? angles[this.maxPositiveValueIdx]
						: 0; break;
				case MIN_NEGATIVE: d = this.negativeCount > 0
						? angles[this.minNegativeValueIdx]
						: 0; break;
				case MAX_NEGATIVE: d = this.negativeCount > 0
						? angles[this.maxNegativeValueIdx]
						: 0; break;
				
				default: throw new IncompatibleClassChangeError();
			}
			return d;
		}
		/**
		 * Returns true if there is a bold bond at the angle provider.
		 */
		public boolean isBoldBondAt(AngleId id) {
			MolBond b = getConnectingBond(id);
			if (b == null) {
				return false;
			}
			return BondTypeUtil.isConsideredBoldBondAtAtom(b, atom);
		}
		
		/**
		 * Returns with true if there is a bond adjacent to the atom at provider side 
		 * that resembles to the structure of a single bond.
		 */
		public boolean isSingleBondLikeAt(AngleId id) {
			MolBond b = getConnectingBond(id);
			return !BondTypeUtil.isConsideredBoldBondAtAtom(b, atom);
		}
		
		public boolean isStereoBondAt(AngleId id) {
			MolBond b = getConnectingBond(id);
			// Dereferences the connecting bond, so call it only for a side with at least one bond.
			return (b.getFlags() & MolBond.STEREO1_MASK) != 0;
		}
	}
	
	/**
	 * Calculates how much the bond is going off it's target des to the given angle.
	 * @param angle - angle of the connecting bond
	 * @param bondWidth - width of the bond
	 */
	private double calculateOffsetBase(double angle, double bondWidth) {
		if (Math.abs(Math.abs(angle)-Math.PI)<0.000001) {
			return 0.0;
		}
		// This is cot(angle)*width/2. Example: width 4 at angle -π/4 gives cot = -1 and an offset
		// of -2; at -π/2 (perpendicular) it is 0. The ±π guard avoids the pole where the tangent
		// diverges.
		return Math.tan(0.5*Math.PI-angle)*bondWidth/2;
	}
	
	/**
	 * Calculates how this connecting bond alters the end of the shape from the base value when flat
	 */
	private double calculateOffsetCorrection(double angle, double connectingBondWidth) {
		if (Math.abs(Math.abs(angle)-Math.PI)<0.000001) {
			return 0.0;
		}
		// Example: connecting width 2 at -π/2 gives -1. The magnitude grows as the angle nears 0
		// or ±π, and ±π is guarded to 0.
		return (connectingBondWidth/2)/Math.sin(angle);
	}
	
	/**
	 * Calls the calculation methods to find a fitting cutting for a bond that has bonds on both sides.
	 */
	private double calculateOffsetForBothSideFitting(AngleId id, AngleProvider angles, 
			double baseBondWidth, BondConfigurer configuration) {
							
		// Only a stereo bond that starts at this atom is fitted as a wedge; all others use the
		// generic one-side formula.
		if (angles.isStereoBondAt(id) && angles.atom == angles.getConnectingBond(id).getAtom1()) {
			return calculateOffsetForTrapezoidWedge(angles, id, configuration);
		}
		return caclulateOffsetForOneSide(id, angles, baseBondWidth, configuration); 
	}
	
	/**
	 * Common solution for any on side; if it isn't a special case for this method then it's used 
	 * for calculation on any side.
	 */
	private double caclulateOffsetForOneSide(AngleId id, AngleProvider angles, 
			double baseBondWidth, BondConfigurer configuration) {
		double connectionAngle = angles.getConnectionAngle(id);
		MolBond connectingBond = angles.getConnectingBond(id);
		double connectingBondWidth = getBondWidth(connectingBond, configuration, angles.atom);
		double offset = calculateOffsetBase(connectionAngle, baseBondWidth);
		double correction = calculateOffsetCorrection(connectionAngle, connectingBondWidth);
		// A non-bold neighbour pulls the end back by the correction; a bold one extends it by the
		// correction.
		if (angles.isSingleBondLikeAt(id)) {
			offset -= correction;
		} else {
			offset += correction - Math.signum(correction)*EPS;
		}
		return offset;
	}
	
	/**
	 * Calculates the offset so that it fits into a stereo wedge bond.
	 */
	private double calculateOffsetForTrapezoidWedge(AngleProvider angles, AngleId angle,
			BondConfigurer config) {
		//Preparing/gathering data
		MolBond otherBond = angles.getConnectingBond(angle);
		double angleValue = angles.getConnectionAngle(angle);
		Point2D[] otherBondEndPoints = config.getEndingPoints(otherBond);
		double otherBondLength = otherBondEndPoints[0].distance(otherBondEndPoints[1]);
		// Computes the stereo bond's own offsets at its atom 2 with a fresh AngleProvider; that
		// end in turn looks at its own neighbours.
		AngleProvider otherSideOfOtherBond = new AngleProvider(otherBond.getAtom2(), BondGeometry.getConnectingBondsRelativeTangent(otherBond,otherBond.getAtom2()), config);
		double[] otherBondOffsets = calculateOffsetsAt(otherSideOfOtherBond, otherBond, config);
		double angleSignum = Math.signum(angleValue);
		//Calculates the offset of a specific point on the targeted bond to the tangent of the connecting bond
		double relevantOtherBondOffsetValue = ((angleSignum > 0) ? otherBondOffsets[1] : otherBondOffsets[0]);
		double otherBondBoldWidth = config.getBoldLineWidth();
		double otherBondNarrowWidth = config.getLineWidth(otherBond);
		double thisBondWidth = config.getBoldLineWidth();
		//Calculates the point of interest on the relative tangent; used as a
		//reference to the point on the bond we want to get a projection point
		//on the tangent.
		Point2D projectionOfOtherSideRelevantPointToBondLine = new Point2D.Double(
				Math.cos(angleValue) * (otherBondLength+relevantOtherBondOffsetValue),
				Math.sin(angleValue) * (otherBondLength+relevantOtherBondOffsetValue)
			);
		//Calculates the relevant point (on the bond we want to get the projection point on the tangent)
		//to use as a base offset of the tangent
		Point2D otherSideRelevantPoint = new Point2D.Double(
				Math.cos(angleValue+(angleSignum * 0.5*Math.PI))*(otherBondBoldWidth/2)
					+ projectionOfOtherSideRelevantPointToBondLine.getX(),
				Math.sin(angleValue+(angleSignum * 0.5*Math.PI))*(otherBondBoldWidth/2)
					+ projectionOfOtherSideRelevantPointToBondLine.getY()
			);
		Point2D thisSideRelevantPoint = new Point2D.Double(
				(otherBondNarrowWidth/2)*Math.cos(angleValue+(angleSignum * 0.5*Math.PI)),
				(otherBondNarrowWidth/2)*Math.sin(angleValue+(angleSignum * 0.5*Math.PI))
			);
		
		// Linear interpolation along the line from thisSideRelevantPoint to
		// otherSideRelevantPoint, taking the x where it reaches y = angleSignum*thisBondWidth/2
		// (the edge of this bold bond). The result is then multiplied by angleSignum.
		return angleSignum * (thisSideRelevantPoint.getX() + 
				((angleSignum*thisBondWidth/2-thisSideRelevantPoint.getY())/(otherSideRelevantPoint.getY()-thisSideRelevantPoint.getY()))
				* (otherSideRelevantPoint.getX() - thisSideRelevantPoint.getX()));
	}
	
	/**
	 * As a bonus we want that bonds connected on both sides with no wedges or bolds to not fixate to the vertex. This
	 * method gets the points on which the bond's bottom edges have to reach to create a connection and flip it toward
	 * the other point on the tangent perpendicular to the bond at two places where the edges cross perpendicularly.
	 */
	private Point2D calculateCenterOffsetForTwoConnectingBond(AngleProvider angles, BondConfigurer configuration) {
		Point2D interSectionPoint = new Point2D.Double();
		
		double p1X, p1Y, p2X, p2Y, p3X, p3Y, p4X, p4Y, u, x, y;
		
		double negativeAngle = angles.getConnectionAngle(AngleId.MAX_NEGATIVE);
		double positiveAngle = angles.getConnectionAngle(AngleId.MIN_POSITIVE);
		MolBond connectingBondOnNegativeSide = angles.getConnectingBond(AngleId.MAX_NEGATIVE);
		MolBond connectingBondOnPositiveSide = angles.getConnectingBond(AngleId.MIN_POSITIVE);
		double negativeSideThisSideBondWidth = getBondWidth(connectingBondOnNegativeSide, configuration, angles.atom);
		double negativeSideOtherSideBondWidth = getBondWidth(connectingBondOnNegativeSide, configuration, connectingBondOnNegativeSide.getOtherAtom(angles.atom));
		double positiveSideThisSideBondWidth = getBondWidth(connectingBondOnPositiveSide, configuration, angles.atom);
		double positiveSideOtherSideBondWidth = getBondWidth(connectingBondOnPositiveSide, configuration, connectingBondOnPositiveSide.getOtherAtom(angles.atom));
		
		Point2D[] negativeSideBondEndPoints = configuration.getEndingPoints(connectingBondOnNegativeSide);
		double negativeSideBondLength = negativeSideBondEndPoints[0].distance(negativeSideBondEndPoints[1]);
		if (angles.isStereoBondAt(AngleId.MAX_NEGATIVE)) {
			double[] offsets = new TriangleShapeCalculator().getOffsets(connectingBondOnNegativeSide, configuration);
			negativeSideBondLength +=Math.abs(offsets[3]);
		}
		Point2D line1Point2Projection = new Point2D.Double(-Math.cos(negativeAngle)*negativeSideBondLength, -Math.sin(negativeAngle)*negativeSideBondLength);
		Point2D[] positiveSideBondEndPoints = configuration.getEndingPoints(connectingBondOnPositiveSide);
		double positiveSideBondLength = positiveSideBondEndPoints[0].distance(positiveSideBondEndPoints[1]);
		if (angles.isStereoBondAt(AngleId.MIN_POSITIVE)) {
			double[] offsets = new TriangleShapeCalculator().getOffsets(connectingBondOnPositiveSide, configuration);
			positiveSideBondLength +=Math.abs(offsets[2]);
		}
		Point2D line2Point2Projection = new Point2D.Double(-Math.cos(positiveAngle)*positiveSideBondLength, -Math.sin(positiveAngle)*positiveSideBondLength);
		
		// Each line is one edge of a connecting bond: its centre line shifted sideways by half the
		// width. The near point uses the width at this atom and the far point the width at the
		// other atom, since boldness is judged per atom.
		Point2D line1Point1 = new Point2D.Double(-Math.cos(negativeAngle-0.5*Math.PI)*(negativeSideThisSideBondWidth/2), -Math.sin(negativeAngle-0.5*Math.PI)*(negativeSideThisSideBondWidth/2));
		Point2D line1Point2 = new Point2D.Double(line1Point2Projection.getX()-Math.cos(negativeAngle-0.5*Math.PI)*(negativeSideOtherSideBondWidth/2), line1Point2Projection.getY()-Math.sin(negativeAngle-0.5*Math.PI)*(negativeSideOtherSideBondWidth/2));
		Point2D line2Point1 = new Point2D.Double(-Math.cos(positiveAngle+0.5*Math.PI)*(positiveSideThisSideBondWidth/2), -Math.sin(positiveAngle+0.5*Math.PI)*(positiveSideThisSideBondWidth/2));
		Point2D line2Point2 = new Point2D.Double(line2Point2Projection.getX()-Math.cos(positiveAngle+0.5*Math.PI)*(positiveSideOtherSideBondWidth/2), line2Point2Projection.getY()-Math.sin(positiveAngle+0.5*Math.PI)*(positiveSideOtherSideBondWidth/2));
		
		p1X = line1Point1.getX(); p1Y = line1Point1.getY(); p2X = line1Point2.getX(); p2Y = line1Point2.getY(); p3X = line2Point1.getX(); p3Y = line2Point1.getY(); p4X = line2Point2.getX(); p4Y = line2Point2.getY();
		
		//Position of the intersection of the two lines, as a ratio along line 1
		u = (p3Y-p1Y+(p1X-p3X)*(p4Y-p3Y)/(p4X-p3X)) / (p2Y-p1Y-(p2X-p1X)/(p4X-p3X)*(p4Y-p3Y));
		// If the second line is vertical (p4X == p3X), both terms divide by zero and give NaN;
		// parallel lines zero the denominator. In either case the corner falls back to
		// line1Point1.
		if (Double.valueOf(u).isInfinite() || Double.valueOf(u).isNaN()) {
			u = 0.0;
		}
		x = p1X + u*(p2X-p1X);
		y = p1Y + u*(p2Y-p1Y);
		interSectionPoint.setLocation(x, y);
		return interSectionPoint;
	}
	
	
	/**
	 * Calculates the offsets for a selected side.
	 */
	private double[] calculateOffsetsForAngle(
			AngleProvider angles,
			AngleId primaryAngle,
			MolBond bond,
			BondConfigurer configuration,
			double baseBondWidth) {
		double[] offs;
		MolBond connectingBond = angles.getConnectingBond(primaryAngle);
		// Wedge fitting applies only when the stereo bond starts at one of this bond's two atoms;
		// otherwise the generic fitting is used.
		if (
				angles.isStereoBondAt(primaryAngle)
				&&
				(connectingBond.getAtom1() == bond.getAtom1() || connectingBond.getAtom1() == bond.getAtom2())
		) {
			offs = calculateSingleSideStereoFittingOffsets(angles, primaryAngle, configuration);
		} else {
			offs = calculateSingleSideFittingOffsets(angles, primaryAngle, baseBondWidth, configuration);
		}
		return offs;
	}
	
	/**
	 * Calculates the offsets for one side if there is only one connecting bond at that side.
	 */
	private double[] calculateSingleSideFittingOffsets(
			AngleProvider angles,
			AngleId primaryAngle,
			double baseBondWidth,
			BondConfigurer configuration) {
				
		double[] retval = new double[4];
		
		double baseOffset = calculateOffsetBase(angles.getConnectionAngle(primaryAngle), baseBondWidth);
		double alternativeOffsetCorrection = 0.0;
		
		// With more than one bond on this side and a bold nearest one, the top edge is fitted to
		// the farthest bond on the same side instead.
		if (angles.bondCountOnSideOf(primaryAngle) > 1
			&& angles.isBoldBondAt(primaryAngle)) {
			retval[0] = -1 * calculateOffsetBase(angles.getConnectionAngle(primaryAngle.getSidePair()), baseBondWidth);
			alternativeOffsetCorrection = calculateOffsetCorrection(angles.getConnectionAngle(primaryAngle.getSidePair()), getBondWidth(angles.getConnectingBond(primaryAngle.getSidePair()), configuration, angles.atom));
		}
		else {
			retval[0] = -1.0 * baseOffset;
		}
		
		double offsetCorrection = calculateOffsetCorrection(angles.getConnectionAngle(primaryAngle), getBondWidth(angles.getConnectingBond(primaryAngle), configuration, angles.atom));
		retval[1] = baseOffset;
		if (!angles.isBoldBondAt(primaryAngle)) {
			// alternativeOffsetCorrection of 0.0 means not set. A genuine zero correction from the
			// side pair therefore also falls back to offsetCorrection.
			retval[0] -= alternativeOffsetCorrection == 0.0 ? offsetCorrection : alternativeOffsetCorrection;
			retval[1] -= offsetCorrection;
			// With a non-bold neighbour, both corners are pulled back by the correction and the
			// wedge x moves with them; wedge y stays 0.
			retval[2] = - offsetCorrection;
		} else {
			retval[0] -= alternativeOffsetCorrection == 0.0 ? offsetCorrection : alternativeOffsetCorrection;
			retval[0] += Math.signum(retval[0]) * EPS;
			retval[1] += offsetCorrection - Math.signum(offsetCorrection)*EPS;
			retval[2] = -Math.signum(angles.getConnectionAngle(primaryAngle))*EPS;
		}
		return retval;
	}
	
	/**
	 * If a stereo bond starts from the adjacent atom we return with the coordinates bellow, 
	 * so the bold will go close enough (but without suprising changes).
	 */
	private double[] calculateSingleSideStereoFittingOffsets(AngleProvider angles, AngleId angle, BondConfigurer config) {
		//Preparing/gathering data
		MolBond otherBond = angles.getConnectingBond(angle);
		double angleValue = angles.getConnectionAngle(angle);
		Point2D[] otherBondEndPoints = config.getEndingPoints(otherBond);
		double otherBondLength = otherBondEndPoints[0].distance(otherBondEndPoints[1]);
		AngleProvider otherSideOfOtherBond = new AngleProvider(otherBond.getAtom2(), BondGeometry.getConnectingBondsRelativeTangent(otherBond,otherBond.getAtom2()), config);
		double[] otherBondOffsets = calculateOffsetsAt(otherSideOfOtherBond, otherBond, config);
		double angleSignum = Math.signum(angleValue);
		//Calculates the offset of a specific point on the targeted bond to the tangent of the connecting bond
		double relevantOtherBondOffsetValue = ((angleSignum > 0) ? otherBondOffsets[1] : otherBondOffsets[0]);
		double otherBondBoldWidth = config.getBoldLineWidth();
		double thisBondWidth = config.getBoldLineWidth();
		//Calculates the point of interest on the relative tangent; used as a
		//reference to the point on the bond we want to get a projection point
		//on the tangent.
		Point2D projectionOfOtherSideRelevantPointToBondLine = new Point2D.Double(
				Math.cos(angleValue) * (otherBondLength+relevantOtherBondOffsetValue),
				Math.sin(angleValue) * (otherBondLength+relevantOtherBondOffsetValue)
			);
		//Calculates the relevant point (on the bond we want to get the projection point on the tangent)
		//to use as a base offset of the tangent
		Point2D otherSideRelevantPoint = new Point2D.Double(
				Math.cos(angleValue-(angleSignum * 0.5*Math.PI))*(otherBondBoldWidth/2)
					+ projectionOfOtherSideRelevantPointToBondLine.getX(),
				Math.sin(angleValue-(angleSignum * 0.5*Math.PI))*(otherBondBoldWidth/2)
					+ projectionOfOtherSideRelevantPointToBondLine.getY()
			);
		// With EPS at 0, the wedge x is half the bottom offset, so the three corners lie on one
		// line. Example: width 4 and ratio 0.5 give bottom 2 and wedge 1, i.e. points (0,-2),
		// (-1,0), (-2,2) at atom 1.
		double retval[] = new double[4]; 
		retval[0] = 0.0 - EPS; //Top aligned
		//Hard coded values will help us get rid of a complex calculations, but to follow the changes of points of 
		//interests in behalf of weight changes of those, a dynamic calculation would be convenient.
		retval[1] = thisBondWidth*otherSideRelevantPoint.getX() 
				/ (otherSideRelevantPoint.getY() 
						+ angleSignum * (otherBondBoldWidth/2)) - EPS; 
		//We maintain the slope
		retval[2] = thisBondWidth/2*otherSideRelevantPoint.getX() 
				/ (otherSideRelevantPoint.getY() 
						+ angleSignum * (otherBondBoldWidth/2)) - EPS; 
		retval[3] = 0.0; //Mid aligned
		
		return retval;
		
	}
	
	/**
	 * Returns with the width of the bond based on its affect on the bond terminal point if the searched atom 
	 * is the starting one of the bond.
	 */
	protected double getBondWidth(MolBond bond, BondConfigurer configuration, MolAtom atom) {
		// A null bond, as for an empty side, contributes zero width.
		if (bond == null) {
			return 0;
		}
		if (BondTypeUtil.isConsideredBoldBondAtAtom(bond, atom)) {
			return configuration.getBoldLineWidth();
		}
		return configuration.getLineWidth(bond);
	}
}
