package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.StyledTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.texgraphics.PlainTextDocument;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Helper methods to paint text on particular coordinates. It makes use of
 * the TeX renderer API.
 *
 */
class TextPainter implements StringPainter {

    private final GlobalPainterContext painterContext;
    private final MolPainterCommon common;
    private final PaintSettings paintSettings;

    TextPainter(GlobalPainterContext painterContext) {
        this.painterContext = painterContext;
        this.common = painterContext.getCommon();
        this.paintSettings = painterContext.getPaintSettings();
    }

    void drawTextWithoutFormatting(Graphics2D g, double x, double y, int align, String source,
            boolean clearBackground) {
        StyledTeXDocument document;
        // Formatted S-group data is parsed as simple TeX, and anything else as plain text.
        // Auto-formatting is disabled in both cases.
        if (common.isSgroupDataFormatted()) {
            document = new SimpleTeXDocument(source);
        } else {
            document = PlainTextDocument.create(source);
        }
        document.disableAutoFormatting();

        drawText(g, x, y, align, source, clearBackground, document);
    }

    /**
     * Paints the provided document on the graphics context at the specified
     * coordinates. It may clear the background of the text. This rectangle may
     * fall outside of the clip area and thus will make damage to the drawing.
     * On the other hand this prevents background paintings from showing through
     * the text. It may also produce transparent background for PNG images.
     */
    void drawText(Graphics2D g2d, double x, double y, int align, String source, boolean clearBackground,
            StyledTeXDocument doc) {
        // Copying the context for modification
        Graphics2D g = (Graphics2D) g2d.create();

        // Creating the text graphics separately to get text bounds
        SimpleTeXGraphics texG = createTextGraphics(g2d, x, y, align, source, doc);
        // The location is computed with the caller's context, not the copy, so the composite
        // change below does not affect it.
        Point2D location = texG.getLocation();

        // SrcOut is set only on the copy; the caller's context keeps its composite because the
        // copy is disposed at the end.
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }

        // Painting the text
        if (clearBackground) {
            // Passing the background colour makes the renderer fill the box behind the text as
            // well.
            texG.paintComponent(location, g, g.getColor(), g.getBackground());
        } else {
            texG.paintComponent(location, g, g.getColor());
        }

        // Disposing the context
        g.dispose();
    }

    /**
     * Creates the SimpleTeXGraphics object and sets its location according to
     * the alignment, without painting anything.
     */
    private SimpleTeXGraphics createTextGraphics(Graphics2D g, double x, double y, int align, String source,
            StyledTeXDocument doc) {

        // The ascent is used only for vertical centering below.
        int ascent = (int) painterContext.getFontSettings(g).getAscent(doc.getDeFormattedContent(), FontType.Normal);

        // Creating the text graphics
        SimpleTeXGraphics texG = new SimpleTeXGraphics(doc, paintSettings.getFontSettings(), source);

        // Determining the width and height of the text
        int w = texG.getBounds(new Point2D.Double()).width;
        int h = texG.getBounds(new Point2D.Double()).height;

        // Calculating text location
        int textCoordX = (int) (((align & Alignment.HALIGN_CENTER.getValue()) != 0) ? Math.round(x) : Math.round(x + 0.5 * w));
        // With HALIGN_CENTER set, x is used as given; otherwise it moves right by half the width.
        // With VALIGN_CENTER set, y becomes y - h/2 + ascent, for example 100 - 10 + 15 = 105.
        int textCoordY = (int) (((align & Alignment.VALIGN_CENTER.getValue()) != 0) ? Math.round(y - 0.5 * h + ascent) : Math.round(y));

        // Setting text location
        Point2D.Double location = new Point2D.Double(textCoordX, textCoordY - h);
        // The stored location sits h above the computed y.
        texG.setLocation(location);

        return texG;
    }

    @Override
    public void drawString(Graphics2D g, String str, int x, int y) {
        // This draws on the caller's context, so the composite is saved here and restored
        // afterwards.
        Composite comp = g.getComposite();
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }
        g.drawString(str, x, y);
        g.setComposite(comp);
    }

    /**
     * The <code>drawString</code> method supposes that those to be drawn strings always fall to the displayable area.
     * If there is no guarantee for that, this function corrects the drawing coordinates in case of the text falls out
     * of the displayable area (clipping region) of the canvas.
     */
    void drawStringToCanvas(String str, Graphics2D g, int x, int y) {

        int w = g.getFontMetrics().stringWidth(str);
        int h = g.getFontMetrics().getHeight();

        int xcanv = x;
        int ycanv = y;

        // vizsgalat, h eszkozkeretbe belelog-e a szoveg
        if (x > (g.getClipBounds().x + g.getClipBounds().width - w - 1)) {
            // This keeps the right edge of the text one pixel inside the clip. The right edge is
            // tested first, so text wider than the clip is placed by this rule.
            xcanv = g.getClipBounds().x + g.getClipBounds().width - w - 1;
        } else if (x < (g.getClipBounds().x + 1)) {
            // This keeps the left edge one pixel inside the clip.
            xcanv = g.getClipBounds().x + 1;
        }

        // y is a baseline, so it stays at least one line height below the clip top and no lower
        // than the clip bottom.
        if (y < (g.getClipBounds().y + h)) {
            ycanv = g.getClipBounds().y + h;
        } else if (y > (g.getClipBounds().y + g.getClipBounds().height)) {
            ycanv = g.getClipBounds().y + g.getClipBounds().height;
        }

        drawString(g, str, xcanv, ycanv);
    }

}
