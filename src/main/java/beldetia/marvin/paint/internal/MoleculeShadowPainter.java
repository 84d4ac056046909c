/*
 * Draws highlight shapes behind parts of a molecule: a capsule around a bond, a circle at an atom,
 * filled areas for visible multicenter Sgroups, and wavy lines marking R-group attachment points,
 * with an optional order badge. Model coordinates reach the screen through the shared context's
 * transformations, or through Calculations for the attachment line ends, and shadow sizes follow
 * the context font size. MoleculeStates tells whether a molecule has Sgroups and gives the atom
 * color for attachment lines. Bond and atom shadows draw on a disposable copy of the Graphics2D.
 * The other methods set the color on the passed one: paintShadow restores it afterwards, while the
 * attachment methods leave it changed.
 */
package beldetia.marvin.paint.internal;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondOrderDecorator;
import beldetia.marvin.paint.internal.properties.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.util.AttachmentOrderVisibility;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.Set;
import java.util.function.Function;

class MoleculeShadowPainter {

	private final GlobalPainterContext painterContext;
	private final MoleculeStates moleculeStates;
	private final Calculations calculations;

	MoleculeShadowPainter(GlobalPainterContext painterContext, MoleculeStates moleculeStates, Calculations calculations) {
		this.painterContext = painterContext;
		this.moleculeStates = moleculeStates;
		this.calculations = calculations;
	}

	/**
	 * The capsule is two circles of radius sr (the font size) at the bond ends, joined by a
	 * quadrilateral whose corners sit sr to either side of the bond, so its width matches the
	 * circle diameter.
	 */
	void paintBondShadow(Graphics2D g, MolBond bond, Color color) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(color);
		
		double sr = this.painterContext.getFontSettings(g).getFont().getSize2D();
		int w = (int) (2 * sr + 0.5);
		
		DPoint3 p1 = bond.getAtom1().getLocation();
		this.painterContext.getTransformations().transform(p1);
		DPoint3 p2 = bond.getAtom2().getLocation();
		this.painterContext.getTransformations().transform(p2);
	
		g2.drawOval((int)(p1.x - sr), (int)(p1.y - sr), w, w);
		g2.fillOval((int)(p1.x - sr), (int)(p1.y - sr), w, w);
		g2.drawOval((int)(p2.x - sr), (int)(p2.y - sr), w, w);
		g2.fillOval((int)(p2.x - sr), (int)(p2.y - sr), w, w);
		
		double xd ;
		double yd ;
		// (xd, yd) is the perpendicular offset of length sr. A horizontal bond gives phi=0, xd=0
		// and yd=sr. A vertical bond would make the slope infinite, so it takes the horizontal
		// offset directly.
		if (p2.x != p1.x) {
			double m = (p2.y - p1.y) / (p2.x - p1.x); 
			double phi = Math.atan(m);
			xd = sr * Math.sin(phi);
			yd = sr * Math.cos(phi);
		} else {
			xd = sr;
			yd = 0;
		}
		// The quarter-pixel pad is added before int truncation. Example: sr=12 on a horizontal
		// bond puts corners at y±12.25, matching the circle diameter w=(int)24.5=24.
		xd += 0.25;
		yd += 0.25;

		int[] x = new int[4];
		int[] y = new int[4];
		
		// Corners 0 and 1 lie on opposite sides at p1, and corners 2 and 3 lie at p2 in reverse
		// order, so the polygon outline does not cross itself.
		x[0] = (int) (p1.x + xd);
		y[0] = (int) (p1.y - yd);
		x[1] = (int) (p1.x - xd);
		y[1] = (int) (p1.y + yd);
		x[2] = (int) (p2.x - xd);
		y[2] = (int) (p2.y + yd);
		x[3] = (int) (p2.x + xd);
		y[3] = (int) (p2.y - yd);
		
		g2.drawPolygon(x,y,x.length);
		g2.fillPolygon(x,y,x.length);
		
		g2.dispose();
	}

	void paintSgroupShadow(Graphics2D g, Molecule mm) {
		Object shadowVisibility = mm.getPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_SGROUP_SHADOW_VISIBILITY.toString());
		// Only an explicit Boolean false suppresses the shadows; a missing or non-Boolean property
		// lets them paint.
		if(shadowVisibility instanceof Boolean && !(Boolean)shadowVisibility) {
			return;
		}
		
		if (this.moleculeStates.hasSgroups(mm)) {
			int nsg = mm.getSgroupCount();
			if (nsg > 0) {
				for (int i = 0; i < nsg; i++) {
					Sgroup sg = mm.getSgroup(i);
					if(sg instanceof MulticenterSgroup) {
						MulticenterSgroup msg = (MulticenterSgroup) sg;
						// Only multicenter Sgroups that are visible and have a non-coordinate bond
						// get a shadow; other Sgroup types are skipped.
						if(msg.hasNonCoordinateBond() && msg.isVisible()) {
							paintShadow(g, msg);
						}
					}
				}
			}
		}
	}

	void paintAttachmentShadow(Graphics2D g, MoleculeGraph molecule,
			MDocument doc) { 
		boolean isRgMolecule = (molecule instanceof RgMolecule);
		boolean isRealRgMol = isRgMolecule
				&& (((RgMolecule) molecule).getRgroupCount() > 0);
		// Attachment marks are painted when R-group definitions are shown, or when the graph is
		// not an RgMolecule with at least one R-group.
		if (painterContext.getCommon().isRgDefinitionVisible() || !isRealRgMol) {
			Set<MolAtom> attachmentsWithVisibleOrder = AttachmentOrderVisibility.collectAttachmentPointsWithVisibleOrder(molecule);
			for (MolAtom atom : molecule.atoms()) {
				// Atoms with atomic number 138 are handled by their order: -1 draws the
				// free-floating mark, a positive order with at least one bond draws the mark
				// across the first bond, and any other order draws nothing.
				if (atom.getAtno() == 138
						&& atom.getRgroupAttachmentPointOrder() == -1) {
					paintAttachmentPointInHand(g, atom);
				} else if (atom.getAtno() == 138
						&& atom.getRgroupAttachmentPointOrder() > 0
						&& atom.getBondCount() > 0) {
					paintAttachmentPointOnCanvas(g, doc, atom,
							attachmentsWithVisibleOrder.contains(atom));
				}
			}
		}
	}

	private void paintAttachmentPointOnCanvas(Graphics2D g, MDocument doc,
			MolAtom atom, boolean paintOrder) {
		MolBond bond = atom.getBond(0);
		DPoint3 e1 = atom.getLocation();
		DPoint3 e2 = bond.getOtherAtom(atom).getLocation();

		double distance = e2.distance(atom.getLocation());

		// The wavy line crosses the bond near the atom. p1 lies on the segment from the atom
		// toward its neighbor, and the two GeomUtil directions, turned plus and minus a right
		// angle at p1, give the line ends. coords3 gives the badge position.
		DPoint3 p1 = GeomUtil.calcDividingPoint(atom.getLocation(), e2,
				0.65 / distance);
		float[] coords1 = GeomUtil.getNextDirection(e1, p1, 1, 1,
				Math.PI / 2.0);
		float[] coords2 = GeomUtil.getNextDirection(e1, p1, 1, -1,
				Math.PI / 2.0);
		float[] coords3 = GeomUtil.getNextDirection(e1, p1, 1, -1,
				0.7479982508547126);

		Point b1 = calculations.getGraphicalIntCoordinates(coords1[0],
				coords1[1], 0);
		Point b2 = calculations.getGraphicalIntCoordinates(coords2[0],
				coords2[1], 0);

		// The color is set on g directly and is not restored.
		g.setColor(moleculeStates.getColor(atom, doc));
		createDefaultLinePainter().paintWavyLine(g, b1, b2);

		if (paintOrder) {
			DPoint3 e3 = new DPoint3(coords3[0], coords3[1], 0);
			// The badge point goes through the context transformations, while the line ends above
			// go through Calculations.
			painterContext.getTransformations().transform(e3);
			paintOrderSymbol(g,
					doc, atom.getRgroupAttachmentPointOrder(), e3);
		}
	}

	private void paintAttachmentPointInHand(Graphics2D g, MolAtom atom) {
		DPoint3 location = atom.getLocation();
		// diff is about 0.354, so the two ends sit on a 45-degree diagonal one model unit long,
		// centered on the atom. This mark is always black.
		double diff = Math.cos(Math.PI / 4.0) / 2;
		DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff,
				location.z);
		DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff,
				location.z);
		painterContext.getTransformations().transform(endPoint1);
		painterContext.getTransformations().transform(endPoint2);
		g.setColor(Color.BLACK);
		createDefaultLinePainter().paintWavyLine(g,
				new Point((int) endPoint1.x, (int) endPoint1.y), new Point(
						(int) endPoint2.x, (int) endPoint2.y));
	}

	private LinePainter createDefaultLinePainter() {
		// A new painter is made on each call, with the line thickness for the current scale.
		return new LinePainter(painterContext.getCommon().getLineThicknessForScale(painterContext.getPaintSettings().getScale()));
	}

	private void paintOrderSymbol(Graphics2D g, MDocument doc, int order,
			DPoint3 point) {
		boolean markushEditorMode = AttachmentOrderVisibility.MARKUSH_EDITOR_MODE.isApplied(doc.getMainMoleculeGraph());
		
		// Markush editor mode gives a white badge with a gray border; otherwise the badge has a
		// light blue fill and a light gray border.
		Color fillColor = markushEditorMode ? Color.WHITE : new Color(199, 227, 255);
		Color borderColor = markushEditorMode ? Color.GRAY : Color.LIGHT_GRAY;
		// The decorator's ellipse offsets are added to point, so the badge is placed relative to
		// the point the caller computed.
		Function<Ellipse2D, Shape> transformation = c -> new Ellipse2D.Double(point.x + c.getX(), point.y + c.getY(), c.getWidth(), c.getHeight());
		BondOrderDecorator.paintBondOrder(g, painterContext.getFontSettings(g), fillColor, borderColor, Color.BLACK, order, transformation);
	}

	void paintAtomShadow(Graphics2D g, MolAtom atom, Color color) {
		DPoint3 location = atom.getLocation();
		// The location is transformed to screen space in place before it is passed on, and the
		// same color serves for both fill and border.
		this.painterContext.getTransformations().transform(location);
		paintAtomShadow(g, location, color, color);
	}
	
	void paintAtomShadow(Graphics2D g, DPoint3 point, Color fillColor, Color borderColor) {
		Graphics2D g2 = (Graphics2D) g.create();
		// The radius is half the font size, so the circle's diameter equals the font size; a null
		// fill or border color skips that part.
		float r = this.painterContext.getFontSettings(g).getFont().getSize2D() / 2;
		
		Ellipse2D circle = new Ellipse2D.Double(point.x - r, point.y - r, 2*r, 2*r); 
		if(fillColor != null) {
			g2.setColor(fillColor);
			g2.fill(circle);
		}
		
		if(borderColor != null) {
			g2.setColor(borderColor);
			g2.draw(circle);
		}
		g2.dispose();
	}
	
	private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
		// The previous color is restored after filling, so later painting on g is unaffected.
		Color oldColor = g.getColor();
		g.setColor(getShadowColor());
		Area shadow = BoundCalculator.calculateMultiCenterShadowArea(sg, this.painterContext.getFontSettings(g), this.painterContext.getTransformations().getTransformMatrix());
		g.fill(shadow);
		g.setColor(oldColor);
	}
	
	private Color getShadowColor() {
		ColorCollection colorCollection = painterContext.getPaintSettings().getColors();
		// A light background gets the light-background shadow gray; any other background gets the
		// dark-background one.
		if(colorCollection.isLight()) {
			return ColorCollection.LIGHTBG_SHADOW_GRAY;
		} 
		return ColorCollection.DARKBG_SHADOW_GRAY;
	}

}
