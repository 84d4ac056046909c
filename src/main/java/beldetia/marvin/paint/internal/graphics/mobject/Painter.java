/*
 * Contract for painters of one kind of document graphical object. accept says whether a painter
 * handles an object, and paint draws that object with the document, paint settings,
 * transformations and the lone-pair flag.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

/**
 * Paints one kind of graphical object.
 */
interface Painter {

    boolean accept(MObject o);

    void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
            MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted);
}
