/*
 * Computes the offset of the centre of a label's marked part within the laid-out label text. The
 * constructor parses the source into a styled document, applies the font style and marks the
 * attachment symbol through the label position. It then walks the document's elements in order,
 * placing each text run to the right of the previous one on the current line and starting a new
 * line after a newline. The bounds of elements carrying the centre attribute are merged in
 * CenterDelta, whose midpoint becomes the value returned by getCenterDelta.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

class TexGraphicsCenterDeltaCalculator {

    private final FontSettings fontSettings;
    protected StyledDocument document;
    private final Point2D centerDelta;

    TexGraphicsCenterDeltaCalculator(String source, FontSettings fontSettings, MolAtom atom, LabelPosition position) {
        document = new SimpleTeXDocument(source);
        this.fontSettings = fontSettings;
        // Styling and marking come before the measurement below, which reads the bold, italic and
        // centre attributes from the elements.
        StyleDocumentUtils.setStyle(fontSettings, document);

        calcIsHydrogenLabelOnTop();
        position.markDocument(document, getAttachmentString(atom));

        this.centerDelta = calcCenterDelta();
    }
    
   /**
    * A null atom, or an atom with a non-empty alias, yields the empty string; an S-group atom
    * yields the symbol of its attachment atom, and any other atom yields its own symbol.
    */
   private String getAttachmentString(MolAtom atom) {
        if (atom == null) {
            return "";
        } else if (atom instanceof SgroupAtom) {
            return getConnectingAtomSymbol((SgroupAtom) atom);
        } else if (atom.getAliasstr() == null || atom.getAliasstr().isEmpty()) {
            return atom.getSymbol();
        } 
        return "";
    }
    
    private String getConnectingAtomSymbol(SgroupAtom atom) {
        if (atom.getSgroup().getAttachmentPointCount() > 0) {
            // Picks the attachment point with the lowest order, so orders {3, 1, 2} select order
            // 1.
            int smallestOrder = Collections.min(atom.getSgroup().getAttachmentPointOrders());
            AttachmentPoint ap = atom.getSgroup().getAttachmentPoint(smallestOrder);
            return ap.getAtom().getSymbol();
        }
        return "";
    }

    Point2D getCenterDelta() {
        return centerDelta;
    }

    private boolean calcIsHydrogenLabelOnTop() {
        try {
            String str = document.getText(0, document.getLength());
            return str.indexOf('H') == 0 && str.indexOf('\n') != -1;
        } catch (BadLocationException e) {
        }
        return false;
    }

    private Point2D calcCenterDelta() {
        List<Area> lineBounds = new ArrayList<>();

        // The current line starts as a tiny square at the origin, so the first element is placed
        // at that square's right edge.
        Area lastLine = new Area(new Rectangle2D.Double(0, 0, AbstractTeXGraphics.MIN_AREA_SIZE, AbstractTeXGraphics.MIN_AREA_SIZE));
        lineBounds.add(lastLine);

        ElementIterator documentIterator = new ElementIterator(document);
        Element element = documentIterator.first();
        boolean centerWasFound = false;
        CenterDelta cd = new CenterDelta();

        while (element != null) {
            boolean elementHasCenterAttr = element.getAttributes().containsAttributes(LabelPosition.centerAttribute);
            centerWasFound |= elementHasCenterAttr;
            // Only content elements that are not a bare line break are measured and appended to
            // the current line.
            if (element.getName().equals("content") && isValidComponent(element)) {
                Area line = getElementBounds(lastLine, element);
                Rectangle2D elementBounds = line.getBounds2D();
                if (elementHasCenterAttr) {
                    cd.add(elementBounds);
                    cd.addHeight(elementBounds);
                }

            }
            if (centerWasFound) {
                centerWasFound = false;
            }
            // After text ending in a newline, a new line begins one font size lower with its left
            // edge at 0, but only if the current line has grown wider than the threshold.
            if (getElementText(element).endsWith("\n") && lastLine.getBounds2D().getWidth() > 0.0011) {
                lastLine = new Area(new Rectangle2D.Double(
                        centerWasFound ? cd.getX() : 0,
                        lastLine.getBounds2D().getY() + fontSettings.getFont().getSize2D(), AbstractTeXGraphics.MIN_AREA_SIZE, AbstractTeXGraphics.MIN_AREA_SIZE));
                lineBounds.add(lastLine);
            }
            element = documentIterator.next();
        }
        // If no element carries the centre attribute, CenterDelta stays unset and both coordinates
        // come out NaN.
        return cd.getCenter();
    }

    private boolean isValidComponent(Element element) {
        String text = getElementText(element);
        return !("\n".equals(text) || "\r".equals(text));
    }

    private String getElementText(Element element) {
        try {
            return document.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * Shifts the element's box right to the current line's right edge and down by the line's top
     * y, then grows the line area by it. With a line ending at x 10 and a box 6 wide, the element
     * spans 10 to 16 and the line then ends at 16.
     */
    private Area getElementBounds(Area lastLineArea, Element element) {
        Area elementArea = new Area(getTextBounds(element));

        Rectangle2D lastLineBounds = lastLineArea.getBounds2D();
        double xPos = lastLineBounds.getMaxX();
        elementArea.transform(AffineTransform.getTranslateInstance(xPos, lastLineBounds.getY()));

        lastLineArea.add(elementArea);
        return elementArea;
    }

    private Rectangle2D getTextBounds(Element element) {
        // Styled runs are widened: by 1.05 for bold and 1.1 for italic, and italic wins for bold
        // italic.
        int style = Font.PLAIN;
        AttributeSet attributes = element.getAttributes();
        
        double sizeModifier = 1.0;
        if (StyleConstants.isBold(attributes)) {
            style |= Font.BOLD;
            sizeModifier = 1.05;
        }
        
        if (StyleConstants.isItalic(attributes)) {
            style |= Font.ITALIC;
            sizeModifier = 1.1;
        }
        

        Font font = fontSettings.getFont().deriveFont(style);
        String elementText = getElementText(element);
        FontRenderContext fontRenderContext = fontSettings.getFontRenderingContext();

        GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, elementText);
        Rectangle2D bounds = glyphVector.getVisualBounds();
           
        // dy is the lowest visual extent of the glyphs relative to the baseline.
        double dy = bounds.getMaxY();
        double width = bounds.getWidth() * sizeModifier;
        double height = bounds.getHeight() * ElementData.PATCH_SIZE_HEIGHT_MODIFIER;


        Rectangle2D.Double result;
        // Every caller takes the same lock on GlyphView.class while creating the view and reading
        // its vertical alignment.
        synchronized (GlyphView.class) {
            GlyphView glyphView = new GlyphView(element);
            float alignment = glyphView.getAlignment(View.Y_AXIS);           
            // With height 10, alignment 0.8 and dy 2, the box top sits at 0.2 × 10 − 2 = 0.
            double y = (1.0 - alignment) * height - dy;

            result = new Rectangle2D.Double(0, y, width, height);
        }
        return result;
    }

    /**
     * Accumulates the horizontal and vertical extent of centre-marked elements separately. The
     * first bounds given to add or addHeight are copied as they are, and later ones widen the
     * range, so boxes spanning x 0 to 5 and 5 to 12 give a centre x of 6.
     */
    private static class CenterDelta {

        private double minX = Double.NaN;
        private double maxX = 0.0;
        private double minY = Double.NaN;
        private double maxY = 0.0;

        void add(Rectangle2D bounds) {

            if (uninitializedX()) {
                initializeX(bounds);
                return;
            }
            minX = Math.min(minX, bounds.getMinX());
            maxX = Math.max(maxX, bounds.getMaxX());
        }

        private boolean uninitializedX() {
            return Double.isNaN(minX);
        }

        private void initializeX(Rectangle2D bounds) {
            minX = bounds.getMinX();
            maxX = bounds.getMaxX();
        }

        void addHeight(Rectangle2D bounds) {
            if (uninitializedY()) {
                initializeY(bounds);
                return;
            }
            minY = Math.min(minY, bounds.getMinY());
            maxY = Math.max(maxY, bounds.getMaxY());
        }

        private boolean uninitializedY() {
            return Double.isNaN(minY);
        }

        private void initializeY(Rectangle2D bounds) {
            minY = bounds.getMinY();
            maxY = bounds.getMaxY();
        }

        double getX() {
            return getCenter().getX();
        }

        Point2D getCenter() {
            return new Point2D.Double((maxX + minX) / 2.0, (maxY + minY) / 2.0);
        }

    }
}
