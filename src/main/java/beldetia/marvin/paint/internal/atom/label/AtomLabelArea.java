/*
 * Adjusts atom label areas used in layout. getAtomLabelArea enlarges any area smaller than
 * MIN_SIZE in both directions to a small square. getSanitizedAtomArea first centres the label
 * bounds without hydrogens on the atom. It then calls getLabelOrientation to pick which side of
 * the full label area those bounds lie toward, and pins them to that edge of the full area.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class AtomLabelArea {

    /**
     * Smallest width and height an atom label area may have, in the area's own units.
     */
    private static final double MIN_SIZE = .4;

    /**
     * Only areas narrower and lower than MIN_SIZE are replaced. The square is centred on the
     * integer bounds, so a 0.1 by 0.1 area at (2, 3) has bounds centred at (2.5, 3.5) and becomes
     * a square at (2.3, 3.3).
     */
    public Area getAtomLabelArea(Area atomLabelArea) {
        Rectangle bounds = atomLabelArea.getBounds();
        Rectangle2D atomLabelAreaBounds2D = atomLabelArea.getBounds2D();
        if (atomLabelAreaBounds2D.getWidth() < MIN_SIZE && atomLabelAreaBounds2D.getHeight() < MIN_SIZE) {
            double x = bounds.getCenterX() - MIN_SIZE / 2;
            double y = bounds.getCenterY() - MIN_SIZE / 2;
            return new Area(new Rectangle2D.Double(x, y, MIN_SIZE, MIN_SIZE));
        } else {
            return atomLabelArea;
        }
    }


    /**
     * Modifies the passed labelWithoutHBounds in place. It first centres it on the atom, then
     * moves it onto the side of atomLabelArea chosen by getLabelOrientation, and returns it as a
     * new Area.
     */
    public Area getSanitizedAtomArea(Area atomLabelArea, DPoint3 atomLocation, Rectangle2D labelWithoutHBounds) {
        double atomX = atomLocation.x;
        double atomY = atomLocation.y;

        double halfWidthOfALabel = labelWithoutHBounds.getWidth() / 2;
        double halfHeightOfALabel = labelWithoutHBounds.getHeight() / 2;
        labelWithoutHBounds.setRect(atomX - halfWidthOfALabel, atomY - halfHeightOfALabel, labelWithoutHBounds.getWidth(), labelWithoutHBounds.getHeight());

        Rectangle atomLabelAreaBounds = atomLabelArea.getBounds();

        Rectangle sanitizedAtomAreaBounds = labelWithoutHBounds.getBounds();

        LabelDirection labelDirection = getLabelOrientation(atomLabelAreaBounds, sanitizedAtomAreaBounds);

        if(LabelDirection.RIGHT.equals(labelDirection)) {
            // Aligns the right edges: x is the full area's left plus its width minus the label
            // width.
            double newX = atomLabelAreaBounds.getWidth() - labelWithoutHBounds.getWidth();
            labelWithoutHBounds.setRect(atomLabelAreaBounds.x + newX, atomLabelAreaBounds.y, labelWithoutHBounds.getWidth(), labelWithoutHBounds.getHeight());
        } else if (LabelDirection.LEFT.equals(labelDirection)) {
            labelWithoutHBounds.setRect(atomLabelAreaBounds.x, atomLabelAreaBounds.y, labelWithoutHBounds.getWidth(), labelWithoutHBounds.getHeight());
        } else if (LabelDirection.BOTTOM.equals(labelDirection)) {
            // Aligns the bottom edges the same way, using the heights.
            double newY = atomLabelAreaBounds.getHeight() - labelWithoutHBounds.getHeight();
            labelWithoutHBounds.setRect(atomLabelAreaBounds.x, atomLabelAreaBounds.y + newY, labelWithoutHBounds.getWidth(), labelWithoutHBounds.getHeight());
        } else if (LabelDirection.TOP.equals(labelDirection)) {
            labelWithoutHBounds.setRect(atomLabelAreaBounds.x, atomLabelAreaBounds.y, labelWithoutHBounds.getWidth(), labelWithoutHBounds.getHeight());
        }

        return new Area(labelWithoutHBounds);
    }

    /**
     * Compares how much larger the area is in each direction; ties go to the vertical branch. For
     * an area at x 0, 30 wide and 10 high, and centred bounds at x 20, 10 wide and 10 high: 20
     * beats 0, and |0 - 20| = 20 beats |0 + 10 - 20| = 10, giving RIGHT.
     */
    public LabelDirection getLabelOrientation(Rectangle atomAreaBounds, Rectangle sanitizedAtomAreaBounds) {
        double atomAreaX = atomAreaBounds.x;
        double atomAreaY = atomAreaBounds.y;

        double widthRatio = atomAreaBounds.getWidth() - sanitizedAtomAreaBounds.getWidth();
        double heightRatio = atomAreaBounds.getHeight() - sanitizedAtomAreaBounds.getHeight();

        if (widthRatio > heightRatio) {
            double widthDifference = Math.abs(atomAreaX - sanitizedAtomAreaBounds.getX());
            double widthDifference2 = Math.abs(atomAreaX + sanitizedAtomAreaBounds.getWidth() - sanitizedAtomAreaBounds.getX());
            if (widthDifference > widthDifference2) {
                return LabelDirection.RIGHT;
            }
            return LabelDirection.LEFT;
        } else {
            double heightDifference = Math.abs(atomAreaY - sanitizedAtomAreaBounds.getY());
            double heightDifference2 = Math.abs(atomAreaY + sanitizedAtomAreaBounds.getHeight() - sanitizedAtomAreaBounds.getY());
            if (heightDifference > heightDifference2) {
                return LabelDirection.BOTTOM;
            }
            return LabelDirection.TOP;
        }
    }


}
