package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.GraphicsCategorizer;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Paints textual shapes from a styled document, element by element.<br/>
 * Supports TeX and plain-text input.
 */
abstract class AbstractTeXGraphics implements TeXGraphics {

	static final double MIN_AREA_SIZE = 1e-3;  //sufficiently small number which enables to draw anything
	static final String ELEMENT_NAME_CONTENT = "content";
	private static final Point2D ZERO_POINT = new Point2D.Double(); 
	
	
	
	protected StyledDocument document;
	protected FontSettings fontSettings;
	
	private final Rectangle2D bounds;
	private Area patches;
	private Color lastColor;
	private final String source;
	private boolean isPrinting;
	
	private final List<ElementData> elementList = new ArrayList<ElementData>();
	/**
	 * elementList is rebuilt on every layout pass, while patches is computed once and then reused.
	 */
	private final ReadWriteLock patchLock = new ReentrantReadWriteLock(true);
	private final ReadWriteLock elementLock = new ReentrantReadWriteLock(true);
	
	
	/**
	 * Initialize the parent of AbstractTeXGraphics with the given parameters.
	 * 
	 * @param document
	 *            the document to paint
	 * @param fontSettings
	 *            the font setting of the component
	 * @param atom
	 *            intended atom to write label for
	 * @param source the source text of the label
	 * @param position the intended position of the label
	 */
	protected AbstractTeXGraphics(StyledDocument document, 
			FontSettings fontSettings, MolAtom atom, String source,
			LabelPosition position) {
		
		this.document = document;
		this.fontSettings = fontSettings;
		this.source = source;
		StyleDocumentUtils.setStyle(fontSettings, document);
		// Must run after the fields and setStyle: layout reads document and fontSettings, and
		// element sizes come from the applied style.
		bounds = calcBounds(fontSettings, atom, source, position);
	}
	
	/**
	 * Lays the text out from the origin without painting, then shifts it by the center delta. The
	 * bounds are relative to the label center, and getBounds2D adds the real center.
	 */
	private Rectangle2D calcBounds(FontSettings fontSettings, MolAtom atom,
			String source, LabelPosition position) {
		
		Area labelBounds = new Area();
		calculateBounds(ZERO_POINT, null).forEach(labelBounds::add);
		TexGraphicsCenterDeltaCalculator calculator 
				= new TexGraphicsCenterDeltaCalculator(
						source, fontSettings, atom, position);
		Point2D centerDelta = calculator.getCenterDelta();
		labelBounds.transform(AffineTransform.getTranslateInstance(
				- centerDelta.getX(), - centerDelta.getY()));
		return labelBounds.getBounds2D();
	}

	/**
	 * The line advance is the base font size: with a 12pt font, each line starts 12 units below
	 * the previous line's top.
	 */
	private double calcLineHeight() {
		return fontSettings.getFont().getSize2D();
	}

	@Override
	public Rectangle2D getBounds2D(Point2D labelCenterLocation) {
		return new Rectangle2D.Double(
				bounds.getX() + labelCenterLocation.getX(),
				bounds.getY() + labelCenterLocation.getY(), bounds.getWidth(),
				bounds.getHeight());
	}

	private Point2D getTopLeft(Point2D center) {
		Rectangle2D bounds = getBounds2D(center);
		return new Point2D.Double(bounds.getMinX(), bounds.getMinY());
	}
	
	@Override
	public Rectangle getBounds(Point2D center) {
		return getBounds2D(center).getBounds();
	}

	@Override
	public void paintComponent(Point2D center, Graphics2D g, Color color) {
		paintComponent(center, g, color, null);
	}
	
	/**
	 * Render the document to the component. The document will be drawn using the
	 * font settings specified in the component.
	 * 
	 * @param location
	 *            the atom position to be aligned with the center of this text
	 *            object
	 * @param g
	 *            the graphics context
	 * @param documentCol
	 *            the color of the document
	 * @param backgroundCol
	 *            optional color, if non-null the background will be filled with
	 *            this color
	 */
	@Override
	public void paintComponent(Point2D location, Graphics2D g, 
			Color documentCol, Color backgroundCol) {
		
		// Printing decides which tiny elements are skipped, so it must be set before layout and is
		// reset after painting.
		preparePrinting(g);
		setDocumentColor(documentCol);
		
		if (backgroundCol != null) {
			Area patch = getPatch(location);
			paintPatch(g, patch, backgroundCol, documentCol);
		}
		
		AffineTransform originalTransform = g.getTransform();
		Point2D topLeft = getTopLeft(location);
		
		ElementProcessor elementProcessor = new ElementProcessor(g) {
			@Override
			void processElement(ElementData elementData, Area elementArea) {
				Rectangle2D elementBounds = elementArea.getBounds2D();
				// GlyphView paints into a box at the origin, so the translation minus the
				// corrections places the glyphs over the computed text bounds.
				double dx = elementBounds.getX() - elementData.getWidthCorrection();
				double dy = elementBounds.getY() - elementData.getHeightCorrection();

				AffineTransform old = g.getTransform();
				g.translate(dx, dy);
				Shape toPaint = createRectangle(elementArea);
				synchronized (GlyphView.class) {
					// Required because of: GlyphView.sync is static
					new GlyphView(elementData.getElement())
							.paint(g, toPaint);
				}
				if (GraphicsCategorizer.instance().isPdf(g)) {
					// On PDF graphics the translation is undone explicitly
					// before restoring the transform.
					g.translate(-dx, -dy);
				} 
				g.setTransform(old);
			}
		};
		calculateBounds(topLeft, elementProcessor);
		g.setTransform(originalTransform);
		
		resetPrinting();

	}

	private void preparePrinting(Graphics2D g) {
		if (g.getDeviceConfiguration() != null) {
			isPrinting = g.getDeviceConfiguration().getDevice().getType()
					== GraphicsDevice.TYPE_PRINTER;
		}
	}
	
	private void resetPrinting() {
		isPrinting = false;
	}

	/**
	 * A 0.001-sized square marks where a line starts. It anchors the first element's x and the
	 * next line's y, even on an empty line.
	 */
	private Area createLineStartMarker(double x, double y) {
		return new Area(new Rectangle2D.Double(x, y, MIN_AREA_SIZE, MIN_AREA_SIZE));
	}
	
	/**
	 * 
	 * @param area
	 *            any area
	 * @return a {@link Rectangle2D} instance with the same size as the bounds
	 *         of the given area but the location set to origin (0,0)
	 */
	private Rectangle2D createRectangle(Area area) {
		Rectangle2D r = area.getBounds2D();
		return new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight());
	}

	private void paintPatch(Graphics2D g, Area patch, Color backgroundCol,
			Color documentCol) {
		g.setColor(backgroundCol);
		g.fill(patch);
		g.setColor(documentCol);
	}

	/**
	 * Overrides the color to the given one, only if it is different from the
	 * previous color.
	 * 
	 * @param c
	 *            documents new color
	 */
	private void setDocumentColor(Color c) {
		// The whole document is restyled only when the color changes.
		if (lastColor == null || !lastColor.equals(c)) {
			lastColor = c;
			SimpleAttributeSet colorSet = new SimpleAttributeSet();
			StyleConstants.setForeground(colorSet, c);
			document.setCharacterAttributes(0, document.getLength(), colorSet,
					false);
		}
	}
	
	private Area getElementPatch(Area elementBounds) {
		Rectangle2D elmBnds2D = elementBounds.getBounds2D();
		// Corner arcs are half the height, so a 10-high element gets 5-unit arcs.
		return new Area(new RoundRectangle2D.Double(elmBnds2D.getX(),
				elmBnds2D.getY(), elmBnds2D.getWidth(), elmBnds2D.getHeight(),
				elmBnds2D.getHeight() / 2, elmBnds2D.getHeight() / 2));
	}
	
	/**
	 * Rebuilt on every pass because the printing flag can differ between calls. Elements that fail
	 * the content check are dropped.
	 */
	private void prepareElements() {
		elementLock.writeLock().lock();
		elementList.clear();
		DocumentIterator docIt = new DocumentIterator(document);
		while (docIt.hasNext()) {
			ElementData elementData = new ElementData(fontSettings, document,
					docIt.getElement());
			if (elementData.calculateBoundsIfValid(isPrinting)) {
				elementList.add(elementData);
			}			
			docIt.next();
		}
		elementLock.writeLock().unlock();
	}
	
	/**
	 * @param topLeft the top left corner of the first line
	 * @param processor optional processor applied on each laid out element
	 * @return all text bounds ordered by lines
	 */
	private List<Area> calculateBounds(Point2D topLeft, 
			ElementProcessor processor) {
		// One area per line. Each starts as a marker and grows as elements are appended to its
		// right.
		List<Area> lineBounds = new LinkedList<Area>();
		Area lastBounds = createLineStartMarker(
				topLeft.getX(), topLeft.getY());
		lineBounds.add(lastBounds);
		prepareElements();
		elementLock.readLock().lock();
		for (ElementData elementData : elementList) {
			// A bare line-break element adds no area but may still start a new line.
			if (!elementData.isLF()) {
				Area elementArea = getElementArea(elementData, lastBounds);
				lastBounds.add(elementArea);
				if (processor != null) {
					processor.processElement(elementData, elementArea);
				}
			}
			if (elementData.endsWithLF()) {
				lastBounds = createLineStartMarker(
						topLeft.getX(), 
						lastBounds.getBounds2D().getY() + calcLineHeight());
				lineBounds.add(lastBounds);
			}
		}
		elementLock.readLock().unlock();
		return lineBounds;
	}
	
	/**
	 * Places the element right of everything already on the line, at the line's top y.
	 */
	private Area getElementArea(ElementData elementData, Area lastBounds) {
		Area elementArea = new Area(elementData.getBounds());
		Rectangle2D lastBounds2D = lastBounds.getBounds2D();
		elementArea.transform(AffineTransform.getTranslateInstance(
				lastBounds2D.getMaxX(), lastBounds2D.getY()));
		return elementArea;
	}
	
	@Override
	public Area getPatch(Point2D center) {
		patchLock.readLock().lock();
		// Computed once from the origin and cached. Later calls only clone and translate.
		if (patches == null) {
			patchLock.readLock().unlock();
			patchLock.writeLock().lock();
			// Checked again because another thread may have filled the cache while the write lock
			// was awaited.
			if (patches == null) {
				final	Area patch = new Area();
				calculateBounds(getTopLeft(ZERO_POINT), new ElementProcessor() {
					@Override
					void processElement(ElementData elementData, Area elementArea) {
						elementArea.transform(AffineTransform.getTranslateInstance(
								0, elementData.getPatchCorrection()));		
						patch.add(getElementPatch(elementArea));
					}
				} );
				patches = patch;
			}
			// The read lock is taken before the write lock is released, so the cache stays held
			// for the clone.
			patchLock.readLock().lock();
			patchLock.writeLock().unlock();
		}
		// Cloned so that translating to the caller's center never alters the cache.
		Area ret = (Area) patches.clone();
		patchLock.readLock().unlock();
		ret.transform(AffineTransform.getTranslateInstance(center.getX(), 
				center.getY()));
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("::");
		sb.append(source).append("::");
		sb.append(document.toString()).append("::").append(fontSettings);
		// Appends the part of Object.toString from '@' on, to tell instances apart.
		sb.append(super.toString().substring(super.toString().indexOf('@')));
		return sb.toString();
	}
	
}
