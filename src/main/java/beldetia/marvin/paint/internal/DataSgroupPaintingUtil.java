package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.geom.Rectangle2D;

/**
*
* Painting utility methods for data Sgroups
* 
*/
public class DataSgroupPaintingUtil
{
    /**
     * Get the bounds of the data label area of the data S group. 
     * @param dsg data S group to measure
     * @param fontSettings font settings used for measuring the lines
     * @return bounds of the data label
     */
    public static Rectangle2D getDoublePreciseDataLabelBounds(DataSgroup dsg, FontSettings fontSettings)
    {
        int lineCount = dsg.getDataLineCount();
        int nShownLines = dsg.getDisplayedLines();
        
        // A displayed-line count of 0 means no limit. Otherwise, 5 data lines with 3 displayed are
        // measured as 3.
        if (nShownLines != 0 && lineCount > nShownLines)
            lineCount = nShownLines;

        // With no font settings or no lines, an empty rectangle at the origin is returned.
        if (fontSettings == null || lineCount <= 0)
            return new Rectangle2D.Double();
        
        double height = 0.0;
        double width = 0.0;
        double firstLineHeight = 0.0;
        
        for (int i = 0; i < lineCount; i++)
        {
            String lineOnScreen = dsg.getLineOnScreen(i);
            Rectangle2D lineBounds = 
                fontSettings.getBounds(lineOnScreen, FontType.Normal);
            if (i == 0)
            {
                firstLineHeight = fontSettings.getHeight(lineOnScreen, FontType.Normal);
            }
            height += lineBounds.getHeight();
            if (width < lineBounds.getWidth())
                width = lineBounds.getWidth();
        }
        // The origin is on the first line's baseline, so the box starts firstLineHeight above it.
        // The height is the sum of the line heights and the width is the widest line.
        return new Rectangle2D.Double(0.0,-firstLineHeight,width,height);
    }
   
    /**
     * Calculates the location of the Data Sgroup
     * 
     * <p>If the datasgroup is visible or has absolute placement it has its own
     * location, otherwise the location of the parent Sgroup is used.</p>
     * @return the location of the data Sgroup
     */
    public static DPoint3 calcDataLocation(DataSgroup dsg)
    {
        DPoint3 loc;
        if (dsg.isVisible() || dsg.isAbsolutePlacement() )
        {
            loc = dsg.getAbsoluteXY();
        }
        else
        {
            loc = getParentDataLocation(dsg);
        }
        return loc;
    }


    /**
     * Only superatom and amino acid parents yield a location: the superatom's position. Any other
     * parent type gives null, which calcDataLocation passes on.
     */
    static DPoint3 getParentDataLocation(DataSgroup dsg)
    {
        DPoint3 loc = null;
        Sgroup sg = dsg.getParentSgroup();
        if (sg.getSgroupType().equals(SgroupType.SUPERATOM) ||
            sg.getSgroupType().equals(SgroupType.AMINOACID))
        {
            loc = ((SuperatomSgroup) sg).getSuperAtom().getLocation();
        }
        return loc;
    }
}
