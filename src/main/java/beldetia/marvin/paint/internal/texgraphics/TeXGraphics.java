/*
 * Declares a label graphic that reports its bounds and patch area at given coordinates and paints
 * itself in one colour or with separate line and margin colours.
 */
package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface TeXGraphics {

    Rectangle getBounds(Point2D coords);

    void paintComponent(Point2D coords, Graphics2D g, Color c);


    void paintComponent(Point2D coords, Graphics2D g, Color line, Color margin);
	   
	Area getPatch(Point2D atomCoords);

    Rectangle2D getBounds2D(Point2D atomCoords);
}
