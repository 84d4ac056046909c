package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict;

import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Decides whether a candidate position of the atom mapping label is free of ligands, other labels
 * and the atom label's second part.
 */
public class AtomMappingConflictChecker {
    private static final double MAGIC_NUMBER_SCALING_ATOM_LABEL = 0.9;

    private final AtomMappingAngleProvider atomMappingAngleProvider;
    private final AtomMappingPainterContext atomMappingPainterContext;

    public AtomMappingConflictChecker(
            AtomMappingAngleProvider atomMappingAngleProvider,
            AtomMappingPainterContext atomMappingPainterContext
    ) {
        this.atomMappingAngleProvider = atomMappingAngleProvider;
        this.atomMappingPainterContext = atomMappingPainterContext;
    }

    public boolean thereIsNoConflict(
            Rectangle2D labelBounds,
            Double angle
    ) {
        // Rounded outward to integer bounds before the rectangle checks.
        final Rectangle bounds = labelBounds.getBounds();
        final boolean thereIsNoConflictingLigands = !atomMappingAngleProvider.hasConflictingLigand(angle);
        final boolean thereIsNoConflictingRectangles = !atomMappingPainterContext.getLabelRegister().hasConflictWithAnyRegisteredRectangles(bounds);
        final boolean thereIsNoConflictingAtomLabelParts = !hasConflictingAtomLabelParts(bounds);
        // All three checks have already run; the position is free only if none reports a conflict.
        return thereIsNoConflictingLigands && thereIsNoConflictingRectangles && thereIsNoConflictingAtomLabelParts;
    }

    
    /**
     * @param mappingLabelBlounds Bounds of the potential atom mapping label 
     * @return true if the center of the atom mapping label lies in one of the ring set areas
     */
    public boolean isOnRingShape(
    		Rectangle2D mappingLabelBlounds
  	) {
    	// Only the label centre is tested, so a label may partly cover a ring; with no ring areas
    	// the result is false.
    	for (Area area : atomMappingPainterContext.getRingSetAreas()) {
    		final double centerX = mappingLabelBlounds.getCenterX();
			final double centerY = mappingLabelBlounds.getCenterY();
			if (area.contains(centerX, centerY)) {
				return true;
			}    		
    	}
    	return false;
    }


    /**
     * Checks if the implicit hydrogen part of the label has conflict with 
     * the label of the atom mapping number.
     * 
     * @param atomMapLabel Bounds of the potential atom mapping label
     * @return true if the implicit hydrogen part of the label has conflict with 
     *         the label of the atom mapping number.
     */
    private boolean hasConflictingAtomLabelParts(Rectangle atomMapLabel) {
        
      Rectangle2D atomLabelImplicitHydrogenPart = getAtomLabelSecondPart();
      
      // The label is shrunk to 90% around its centre, so a slight overlap at its edges is not a
      // conflict. Example: 20 by 10 becomes 18 by 9, corners 9 and 4.5 from the centre.
      double atomMapLabelWidth = atomMapLabel.getWidth() * MAGIC_NUMBER_SCALING_ATOM_LABEL;
      double atomMapLabelHeight = atomMapLabel.getHeight() * MAGIC_NUMBER_SCALING_ATOM_LABEL;
      double halfOfAtomMapLabelWidth = atomMapLabelWidth / 2;
      double halfOfAtomMapLabelHeigth = atomMapLabelHeight / 2;
        
      Point2D.Double atomMapLabelCenter = new Point2D.Double(atomMapLabel.getCenterX(), 
              atomMapLabel.getCenterY());
      Point2D.Double atomMapLabelTopLeftCorner = new Point2D.Double(atomMapLabel.getCenterX() 
              - halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() - halfOfAtomMapLabelHeigth);
      Point2D.Double atomMapLabelBottomLeftCorner = new Point2D.Double(atomMapLabel.getCenterX() 
              - halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() + halfOfAtomMapLabelHeigth);
      Point2D.Double atomMapLabelTopRightCorner = new Point2D.Double(atomMapLabel.getCenterX() 
              + halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() - halfOfAtomMapLabelHeigth);
      Point2D.Double atomMapLabelBottomRightCorner = new Point2D.Double(atomMapLabel.getCenterX() 
              + halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() + halfOfAtomMapLabelHeigth);
      
      // Overlap is judged by these five points only, not by rectangle intersection.
      return atomLabelImplicitHydrogenPart.contains(atomMapLabelCenter) 
              || atomLabelImplicitHydrogenPart.contains(atomMapLabelTopLeftCorner)
              || atomLabelImplicitHydrogenPart.contains(atomMapLabelBottomLeftCorner)
              || atomLabelImplicitHydrogenPart.contains(atomMapLabelTopRightCorner)
              || atomLabelImplicitHydrogenPart.contains(atomMapLabelBottomRightCorner);
    }
    
    /**
     * Returns the second part of the atom label: the part of the full atom label
     * bounds that remains beside the sanitized atom label, depending on the label
     * orientation. For any other orientation the full atom label bounds are returned.
     * 
     * @return  the second part of the full atom label.
     */
    private Rectangle2D getAtomLabelSecondPart() {
      Area sanitizedAtomArea = atomMappingPainterContext.getSanitizedAtomLabelArea();
      Area atomArea = atomMappingPainterContext.getAtomLabelArea();
      
      Rectangle atomAreaBounds = atomArea.getBounds(); 
      Rectangle sanitizedAtomAreaBounds = sanitizedAtomArea.getBounds();
      LabelDirection labelDirection = atomMappingPainterContext.getOrientation();

      Rectangle2D atomLabelSecondPart;
      // The second part lies below the sanitized part. Example: bounds y 0 height 30, sanitized
      // height 12 gives y 12, height 18.
      if (LabelDirection.TOP.equals(labelDirection)) {
          double y = atomAreaBounds.y + sanitizedAtomAreaBounds.getHeight();
          double height = atomAreaBounds.height - sanitizedAtomAreaBounds.getHeight();
          atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, y, 
                  atomAreaBounds.width, height);
      } else if (LabelDirection.BOTTOM.equals(labelDirection)) {
          // The second part is the upper strip of the full bounds.
          double height = atomAreaBounds.height - sanitizedAtomAreaBounds.getHeight();
          atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, 
                  atomAreaBounds.y, atomAreaBounds.width, height);
      } else if (LabelDirection.LEFT.equals(labelDirection)) {
          // The second part is the strip to the right of the sanitized width.
          double x = atomAreaBounds.x + sanitizedAtomAreaBounds.getWidth();
          double width = atomAreaBounds.width - sanitizedAtomAreaBounds.getWidth();
          atomLabelSecondPart = new Rectangle2D.Double(x, atomAreaBounds.y, 
                  width, atomAreaBounds.height);
      } else if(LabelDirection.RIGHT.equals(labelDirection)) {
          // The second part is the strip on the left.
          double width = atomAreaBounds.width - sanitizedAtomAreaBounds.getWidth();
          atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, 
                  atomAreaBounds.y, width, atomAreaBounds.height);
      } else {
          // A null or other direction uses the full label bounds.
          atomLabelSecondPart = atomAreaBounds;
      }
      
      return atomLabelSecondPart;
    }
}
