package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class manages the clipping area that is used to make transparent
 * label and atom display.
 *
 */
class CoveringLabelHandler
{

    private final MoleculeStates moleculeStates;
    /**
     * Stores the extra clip parts after the labels.
     * Cleared in removeExtraClips().
     */
    private final ArrayList<Area> coveringLabels = new ArrayList<Area>();

    CoveringLabelHandler(MoleculeStates moleculeStates)
    {
        this.moleculeStates = moleculeStates;
    }

    /**
     * This method sets an extra clip in a graphics object, if the molecule is transparent, so
     * it will be visible through the labels that cover it. The saved clip shapes for all the labels
     * are filtered: only the ones that intersect with the current graphic clip
     * bounds are considered. Then these selected clips are subtracted from the
     * original clip shape of g.
    **/
    void setExtraClips(Graphics2D g)
    {
        if (moleculeStates.isTransparent() && g.getClip() != null)
        {
            Rectangle currentGraphicsClipBounds = g.getClipBounds();
            Area clip = new Area();
            // Only labels whose bounding box meets the current clip bounds are collected, which
            // keeps the area arithmetic small.
            for (Area current: coveringLabels)
            {
                if (current.getBounds().intersects(currentGraphicsClipBounds))
                {
                    clip.add(current);
                }
            }
            Area result = (g.getClip() == null) ? new Area() : new Area(g.getClip());
            result.subtract(clip);
            g.setClip(result);
        }
    }

    /**
     * Removes the extra clip area taken out in setExtraClips() by resetting the
     * clip to its bounds, and clears the stored coverings.
	**/
    void removeExtraClips(Graphics2D g)
    {
        if (moleculeStates.isTransparent() && g.getClip() != null)
        {
            // The clip is replaced by its bounding rectangle. This restores the state before
            // setExtraClips only when that earlier clip was a rectangle.
            Area clip = new Area(g.getClip());
            Rectangle2D bounds = clip.getBounds2D();
            g.setClip(bounds);
        }
        // Cleared even when not transparent, so labels never carry over into the next paint.
        coveringLabels.clear();
    }

    /**
     * Adds the specified <code>patch</code> to list of coverings.
     */
    void addArea(Area patch)
    {
        coveringLabels.add(patch);
    }


}
