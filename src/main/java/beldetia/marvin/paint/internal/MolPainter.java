/*
 * Lays out and draws a molecule or reaction with AWT. setMolecule builds the graphs to draw, with
 * abbreviation groups contracted and each reaction component separate, and adds the arrow,
 * repeating-unit brackets and radical dots to a document. layout measures atoms, polylines, labels
 * and data texts at the default scale, picks the scale and builds the model-to-screen
 * transformations. paint draws each graph, then the document objects and the texts, using the
 * transformations and scale that layout left, so layout must run after setMolecule and before
 * paint. Within each graph, label areas are recorded in DefaultCalculations first, so bonds,
 * charges, stereo labels and atom maps can avoid them.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.formats.CdkConverter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.cache.RingAreasCache;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state.ChargeStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargePainter;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMapAndIndexPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.RSStereoLabel;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.StereoPainter;
import beldetia.marvin.paint.internal.bond.BondPainter;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.stereo.StereoElementFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Draws a molecule or a reaction into a graphics of a given size: bonds cut at the atom labels,
 * labels, charges, atom maps, attachment points, graphical objects (the reaction arrow, the
 * brackets of repeating units), the labels of repeating units, data texts and the "+" signs of
 * reactions. Use: {@link #setMolecule}, {@link #layout}, then {@link #paint}.
 */
public class MolPainter {

    /**
     * Settings shared by every context built in layout and paint.
     */
    private final MolPainterCommon common = new MolPainterCommon();
    /**
     * Passed to reuseColorCollection and Spacefill on every layout and paint.
     */
    private Color background = Color.WHITE;
    /**
     * Pixels of free space on every side, added twice to each fitted dimension.
     */
    private double marginSize = 10;
    /**
     * A value of 0 or less asks layout to fit the drawing; layout then stores the scale it used,
     * so a second layout keeps that scale unless setScale(0) comes first.
     */
    private double scale;
    private Molecule mol;
    private MDocument doc;
    /**
     * The graphs actually painted: contracted copies or the originals, one for each reaction
     * component.
     */
    private final List<MoleculeGraph> graphs = new ArrayList<>();
    /**
     * Null until layout runs; paint depends on it.
     */
    private MolPainterTransformations transformations;

    public MolPainterCommon getCommon() {
        return common;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    /**
     * Sets the margin round the drawing.
     *
     * @param margin the free space round the drawing in pixels
     */
    public void setMarginSize(double margin) {
        marginSize = margin;
    }

    /**
     * Sets the scale of the drawing.
     *
     * @param s pixels per Angstrom; 0 for the default or for fitting the size
     */
    public void setScale(double s) {
        scale = s;
    }

    /**
     * Returns the scale of the drawing, as set or as the last layout fitted it.
     *
     * @return pixels per Angstrom of the layout
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the molecule (a reaction, too) to draw; a reaction gets its arrow from the reactants
     * to the products.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        // A new document for each molecule, so objects added for an earlier molecule are dropped.
        doc = new MDocument(m);
        graphs.clear();
        if (m instanceof RxnMolecule r) {
            // All three component sides of the reaction are painted, each component as its own
            // graph.
            for (int side = 0; side < 3; side++) {
                for (int i = 0; i < r.getComponentCount(side); i++) {
                    graphs.add(contracted(r.getComponent(side, i)));
                }
            }
            // Reactant and product bounds use the uncontracted components, while the overall
            // bounds use the contracted graphs; either is null when its side has no atoms.
            Rectangle2D re = bounds(Arrays.asList(r.getReactants()));
            Rectangle2D pr = bounds(Arrays.asList(r.getProducts()));
            Rectangle2D all = bounds(graphs);
            if (all != null) {
                double y = all.getCenterY();
                // 1.5 A from the nearest atoms, clear of their labels (a terminal NH3 or H2O reaches 0.8 A)
                double x1 = re != null ? re.getMaxX() + 1.5 : all.getMinX() - 3;
                // Without products the arrow is 3 Å long, and without reactants it starts 3 Å left
                // of everything. Reactants ending at x = 2 and products starting at x = 8 give an
                // arrow from 3.5 to 6.5 at the centre height.
                double x2 = pr != null ? pr.getMinX() - 1.5 : x1 + 3;
                // The end lies at least 1.5 Å right of the start, so the arrow always points
                // right.
                doc.addObject(new MRArrow(new DPoint3(x1, y, 0), new DPoint3(Math.max(x2, x1 + 1.5), y, 0)));
            }
        } else {
            graphs.add(contracted(m));
        }
        // the radical electrons as dots above the atom, side by side; the brackets of repeating units
        for (MoleculeGraph g : graphs) {
            // Only repeating units that carry a bracket add one.
            sgroups(g, RepeatingUnitSgroup.class).stream().filter(r -> r.getBracket() != null)
                    .forEach(r -> doc.addObject(r.getBracket()));
            for (MolAtom a : g.atoms()) {
                for (int k = 0; k < a.getRadical(); k++) {
                    // Dots are centred over the atom, 0.4 Å apart and 0.45 Å up: two radicals give
                    // x offsets of -0.2 and +0.2, and one gives 0.
                    DPoint3 p = new DPoint3(a.getX() + 0.4 * (k - (a.getRadical() - 1) / 2.0), a.getY() + 0.45, 0);
                    doc.addObject(new MElectronContainer(a, false, new MElectron(p, 2)));
                }
            }
        }
    }

    /**
     * Returns the graph as drawn: a copy in which the atoms of each abbreviation group give way to
     * one atom showing the abbreviation, at the attachment atom, with the bonds that leave the
     * group (a group marked expanded keeps its atoms); the graph itself when it has no S-groups.
     */
    private static MoleculeGraph contracted(MoleculeGraph g) {
        if (!(g instanceof Molecule m) || m.getSgroupCount() == 0) {
            // Graphs that are not a Molecule, or have no S-groups, are drawn as they are, without
            // a copy.
            return g;
        }
        // All changes go to a clone, so the caller's molecule keeps its groups and atoms.
        Molecule c = m.clone();
        for (int i = 0; i < c.getSgroupCount(); i++) {
            if (c.getSgroup(i) instanceof SuperatomSgroup sg && !sg.isExpanded() && sg.getAtomArray().length > 0) {
                List<MolAtom> in = List.of(sg.getAtomArray());
                SgroupAtom sa = new SgroupAtom(sg);
                // The group atom starts at the first group atom; each crossing bond below moves it
                // to that bond's inner atom, so the last crossing bond decides its place.
                sa.setLocation(in.get(0).getLocation());
                c.add(sa);
                for (MolBond b : c.getBondArray()) {
                    boolean first = in.contains(b.getAtom1());
                    // A bond with exactly one end in the group crosses the group's border.
                    if (first != in.contains(b.getAtom2())) {
                        sa.setLocation((first ? b.getAtom1() : b.getAtom2()).getLocation());
                        // The new bond keeps the direction and flags of the old one, with the
                        // group atom in place of the inner end.
                        c.add(new MolBond(first ? sa : b.getAtom1(), first ? b.getAtom2() : sa, b.getFlags()));
                    }
                }
                // The group's atoms are removed only after every crossing bond has been copied
                // onto the group atom.
                in.forEach(c::removeAtom);
            }
        }
        // the configurations that refer to removed atoms or bonds go
        for (MolAtom a : c.atoms()) {
            // A stereo ligand whose parent is no longer the clone was removed with a group, so the
            // atom's chirality is cleared.
            if (a.getStereoLigands() != null && Arrays.stream(a.getStereoLigands()).anyMatch(l -> l.getParent() != c)) {
                a.setChirality(null, 0);
            }
        }
        for (MolBond b : c.getBondArray()) {
            if (b.getCisTransBonds() != null && Arrays.stream(b.getCisTransBonds()).anyMatch(x -> x.getParent() != c)) {
                b.setCisTrans(null, 0);
            }
        }
        c.expandSgroups();
        return c;
    }

    /**
     * Returns the S-groups of the class in the graph.
     */
    private static <T> List<T> sgroups(MoleculeGraph g, Class<T> type) {
        // Graphs other than Molecule have none; the result is immutable and keeps the S-group
        // order.
        return g instanceof Molecule m ? IntStream.range(0, m.getSgroupCount()).mapToObj(m::getSgroup)
                .filter(type::isInstance).map(type::cast).toList() : List.of();
    }

    /**
     * Returns the model place of the data (the bottom left of its first line): its own place, or
     * else under the left end of its atoms (of the graph when it has none), clear of their labels.
     *
     * @param f the font size in model units
     */
    private static DPoint3 dataLocation(DataSgroup d, MoleculeGraph g, double f) {
        DPoint3 p = DataSgroupPaintingUtil.calcDataLocation(d);
        // A data group with no atoms falls back to all atoms of the graph.
        List<MolAtom> atoms = d.getAtomArray().length > 0 ? List.of(d.getAtomArray()) : g.atoms();
        // The fallback lies at the leftmost x, 1.75 font sizes below the lowest atom: with f = 0.5
        // Å, that is 0.875 Å down. Without any atoms both minima are 0.
        return p != null ? p : new DPoint3(atoms.stream().mapToDouble(MolAtom::getX).min().orElse(0),
                atoms.stream().mapToDouble(MolAtom::getY).min().orElse(0) - 1.75 * f, 0);
    }

    /**
     * Returns the TeX graphics of the label the atom is painted with.
     */
    private static TeXGraphics label(MolAtom a, DefaultMoleculeStates states, DefaultCalculations calc,
            FontSettings fs) {
        // The factory is chosen by whether the atom has a query label.
        return TeXGraphicsFactory.get(a.getQueryLabel() == null).getTeXGraphicsOf(new TeXGraphicsConfiguration(a,
                states.getTheActuallyPaintedLabel(a), fs, calc.calculateLabelPosition(a)));
    }

    /**
     * Returns the bounds of the atoms of the graphs.
     *
     * @return the model bounds of the atoms of the graphs, or null when there are none
     */
    private static Rectangle2D bounds(List<? extends MoleculeGraph> l) {
        Rectangle2D r = null;
        for (MoleculeGraph g : l) {
            for (MolAtom a : g.atoms()) {
                // The first atom seeds a zero-size rectangle and later atoms widen it, so null
                // comes back only when no graph has an atom.
                if (r == null) {
                    r = new Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
                } else {
                    r.add(a.getX(), a.getY());
                }
            }
        }
        return r;
    }

    /**
     * Fits the drawing: into width x height when both are given; to the one given, keeping the
     * proportions; at the scale (or the default one) when none is given. A scale set explicitly
     * wins over fitting.
     * @return the size of the picture
     */
    public Dimension layout(int width, int height) {
        Rectangle2D b = bounds(graphs);
        // Points of polyline objects in the document widen the model bounds too.
        for (MObject o : doc.getObjects()) {
            if (o instanceof MPolyline pl) {
                for (int i = 0; i < pl.getPointCount(); i++) {
                    DPoint3 p = pl.getPoint(i);
                    if (b == null) {
                        b = new Rectangle2D.Double(p.x, p.y, 0, 0);
                    } else {
                        b.add(p.x, p.y);
                    }
                }
            }
        }
        if (b == null) {
            // With nothing to measure, a zero-size box at the origin remains, so the picture holds
            // only padding and margins.
            b = new Rectangle2D.Double();
        }
        // the labels, measured at the default scale, where their model size is that of any scale
        double ds = MolPainterCommon.DEFAULT_PAINT_SCALE;
        // A transformation without offsets is enough here, because only sizes matter after the
        // round trip back to model units.
        MolPainterTransformations t = new MolPainterTransformations(ds, 0, 0);
        GlobalPainterContext ctx = new GlobalPainterContext(common, t,
                new PaintSettings(common.reuseColorCollection(background), ds));
        DefaultMoleculeStates states = new DefaultMoleculeStates(ctx);
        DefaultCalculations calc = new DefaultCalculations(t, states, null);
        FontSettings fs = common.getFontSettingsFor(ds, null);
        for (MoleculeGraph g : graphs) {
            for (MolAtom a : g.atoms()) {
                if (states.getLabelVisibility(a) != 0) {
                    // The label's screen bounds at the default scale; both corners are turned back
                    // into model coordinates and added to the bounds.
                    Rectangle2D r = label(a, states, calc, fs).getBounds2D(t.transform(a.getLocation()));
                    for (DPoint3 p : new DPoint3[] {new DPoint3(r.getMinX(), r.getMinY(), 0),
                        new DPoint3(r.getMaxX(), r.getMaxY(), 0)}) {
                        t.invTransform(p);
                        b.add(p.x, p.y);
                    }
                }
            }
            for (DataSgroup d : sgroups(g, DataSgroup.class)) {
                Rectangle2D r = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(d, fs);
                DPoint3 p = dataLocation(d, g, fs.getFont().getSize2D() / ds);
                // Data bounds are in screen units at the default scale, so they are divided by ds;
                // y is subtracted because screen y grows downward while model y grows upward.
                b.add(p.x + r.getMaxX() / ds, p.y - r.getMinY() / ds);
                b.add(p.x, p.y - r.getMaxY() / ds);
            }
        }
        // room for charges, atom maps and other marks round the labels: a font size each side
        double f = fs.getFont().getSize2D() / ds;
        double bw = b.getWidth() + 2 * f;
        double bh = b.getHeight() + 2 * f;
        double s = scale;
        if (s <= 0) {
            if (width > 0 && height > 0) {
                // When both sides are given, the tighter fit wins: 400 × 300 px with 10 px margins
                // and a 10 × 5 Å box gives min(38, 56) = 38 px per Å.
                s = Math.min((width - 2 * marginSize) / bw, (height - 2 * marginSize) / bh);
            } else if (width > 0) {
                s = (width - 2 * marginSize) / bw;
            } else if (height > 0) {
                s = (height - 2 * marginSize) / bh;
            } else {
                s = MolPainterCommon.DEFAULT_PAINT_SCALE;
            }
            // A floor of 0.01 keeps the scale positive when the margins take up the whole size.
            s = Math.max(s, 0.01);
        }
        scale = s;
        // A side that isn't given is derived: the 10 Å wide box at 38 px per Å gives ceil(380 +
        // 20) = 400 px.
        int w = width > 0 ? width : (int) Math.ceil(bw * s + 2 * marginSize);
        int h = height > 0 ? height : (int) Math.ceil(bh * s + 2 * marginSize);
        // Puts the centre of the model bounds at the picture centre (w/2, h/2).
        transformations = new MolPainterTransformations(s, w / 2.0 - s * b.getCenterX(), h / 2.0 + s * b.getCenterY());
        // The returned size is at least 1 × 1, while the transformations use the raw w and h.
        return new Dimension(Math.max(w, 1), Math.max(h, 1));
    }

    /**
     * Draws the molecule laid out by {@link #layout}.
     */
    public void paint(Graphics2D g, Dimension d) {
        // Colours and scale are rebuilt on each paint from the current background and the scale of
        // the last layout.
        PaintSettings settings = new PaintSettings(common.reuseColorCollection(background), scale);
        GlobalPainterContext ctx = new GlobalPainterContext(common, transformations, settings);
        DefaultMoleculeStates states = new DefaultMoleculeStates(ctx);
        // The position of the colour scheme in COLOR_SCHEMES, shifted into the colour bits, is
        // handed to Spacefill.
        int scheme = Arrays.asList(DispOptConsts.COLOR_SCHEMES).indexOf(common.getColorScheme())
                << DispOptConsts.COLORS_OFFSET;
        DefaultCalculations calc = new DefaultCalculations(transformations, states,
                new Spacefill(background, states, common.getRenderingStyle() == RenderingStyle.BALLSTICK
                        ? scale * common.getBallRadius() : scale, scheme));
        MoleculeShadowPainter shadows = new MoleculeShadowPainter(ctx, states, calc);
        TextPainter text = new TextPainter(ctx);
        CoveringLabelHandler covering = new CoveringLabelHandler(states);
        FontSettings fs = ctx.getFontSettings(g);
        g.setFont(fs.getFont());
        Color fg = settings.getColors().getForeground();
        for (MoleculeGraph graph : graphs) {
            // Ring areas are registered for the graph before it is painted and removed right
            // after.
            RingAreasCache.getInstance().putMoleculeCache(graph,
                    ctx.getAtomMappingPainterContextDerivator().getAreasForRingSet(graph, graph.getSSSR()));
            paintGraph(g, ctx, graph, states, calc, shadows, covering, fs);
            RingAreasCache.getInstance().get().remove(graph);
        }
        MObjectPainter objects = new MObjectPainter();
        // Document objects such as the arrow, brackets and radical electrons are drawn after all
        // graphs, so they lie over bonds and labels.
        for (Object o : states.getPaintableObjects(doc, mol, List.of())) {
            if (o instanceof MObject mo && objects.accept(mo)) {
                objects.paint(g, doc, settings, common, transformations, mo, false);
            }
        }
        g.setColor(fg);
        for (MoleculeGraph graph : graphs) {
            for (RepeatingUnitSgroup r : sgroups(graph, RepeatingUnitSgroup.class)) {
                if (r.getBracket() != null && r.getSubscript() != null) {
                    // Element 0 is the subscript position at the lower end of the bracket.
                    DPoint3 p = calc.calcScriptPositions(g, r.getBracket(), r)[0];
                    text.drawTextWithoutFormatting(g, p.x, p.y, Alignment.VALIGN_CENTER.getValue(), r.getSubscript(),
                            false);
                }
            }
            // line by line from the top of the data's bounds; the text painter centres a line h above y
            for (DataSgroup data : sgroups(graph, DataSgroup.class)) {
                // The data's place is converted from model to screen; font size divided by scale
                // gives the font size in model units.
                Point2D p = transformations.transform(dataLocation(data, graph, fs.getFont().getSize2D() / scale));
                // Starts at the top of the data's bounds, and each line then advances y by its own
                // height.
                double y = p.getY() + DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(data, fs).getMinY();
                for (int i = 0; i < data.getDataLineCount(); i++) {
                    double h = fs.getBounds(data.getLineOnScreen(i), FontType.Normal).getHeight();
                    text.drawTextWithoutFormatting(g, p.getX(), y + 1.5 * h, 0, data.getLineOnScreen(i), false);
                    y += h;
                }
            }
        }
        if (MoleculePaintingUtil.isReaction(mol)) {
            for (DPoint3 p : MoleculePaintingUtil.calculatePlusSignPositions((RxnMolecule) mol)) {
                // The plus positions are transformed in place into screen points.
                transformations.transform(p);
                // The alignment bits OR to 3, centring the sign both ways on its point.
                text.drawTextWithoutFormatting(g, p.x, p.y,
                        Alignment.HALIGN_CENTER.getValue() | Alignment.VALIGN_CENTER.getValue(), "+", false);
            }
        }
        String[] regno = MoleculePaintingUtil.decodeRegno(mol);
        if (regno != null) {
            // A clipped copy keeps the two registry lines inside the picture without changing g's
            // clip.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setClip(0, 0, d.width, d.height);
            int lh = g2.getFontMetrics().getHeight();
            // Two lines at the left edge, with baselines one and two line heights from the top.
            text.drawStringToCanvas(regno[0], g2, 1, lh);
            text.drawStringToCanvas(regno[1], g2, 1, 2 * lh);
            g2.dispose();
        }
    }

    private void paintGraph(Graphics2D g, GlobalPainterContext ctx, MoleculeGraph graph, DefaultMoleculeStates states,
            DefaultCalculations calc, MoleculeShadowPainter shadows, CoveringLabelHandler covering, FontSettings fs) {
        RenderingStyle style = common.getRenderingStyle();
        Map<MolAtom, TeXGraphics> labels = new HashMap<>();
        Map<MolAtom, Point2D> points = new HashMap<>();
        for (MolAtom a : graph.atoms()) {
            DPoint3 p = a.getLocation();
            // Every atom's screen point is stored, labelled or not, for the balls, labels and
            // marks.
            points.put(a, transformations.transform(p));
            // The space-filling style draws no labels, so no label areas are recorded and marks
            // fall back to the small circle of labelArea.
            if (states.getLabelVisibility(a) != 0 && style != RenderingStyle.SPACEFILL) {
                TeXGraphics tg = label(a, states, calc, fs);
                Area patch = tg.getPatch(points.get(a));
                labels.put(a, tg);
                // Recorded before the bonds are painted, because BondPainter receives this map and
                // createAtomLabelArea reads it.
                calc.labelAreas.put(a, patch);
                covering.addArea(patch);
                a.setLabelBox(patch);
            }
        }
        if (graph instanceof Molecule m) {
            // S-group shadows come first, so bonds and labels are drawn over them.
            shadows.paintSgroupShadow(g, m);
        }
        Color fg = ctx.getColorCollection().getForeground();
        if (style != RenderingStyle.SPACEFILL) {
            g.setColor(fg);
            // The covering areas add clips only for the bond painting, and they are removed right
            // after.
            covering.setExtraClips(g);
            new BondPainter(ctx.getBondPainterContext(), graph, calc.labelAreas).paint(g);
            covering.removeExtraClips(g);
        }
        if (style == RenderingStyle.SPACEFILL || style == RenderingStyle.BALLSTICK) {
            List<MolAtom> byZ = new ArrayList<>(graph.atoms());
            // Sorted by ascending z, so atoms with a higher z are drawn later, over the others.
            byZ.sort(Comparator.comparingDouble(MolAtom::getZ));
            for (MolAtom a : byZ) {
                Image img = calc.getBallImage(a, graph, scale);
                if (img != null) {
                    Point2D p = points.get(a);
                    // The image is centred on the atom's screen point.
                    g.drawImage(img, (int) Math.round(p.getX() - img.getWidth(null) / 2.0),
                            (int) Math.round(p.getY() - img.getHeight(null) / 2.0), null);
                }
            }
        }
        // Labels are drawn after the bonds and balls, so they stay on top.
        for (Map.Entry<MolAtom, TeXGraphics> e : labels.entrySet()) {
            e.getValue().paintComponent(points.get(e.getKey()), g, states.getColor(e.getKey(), doc));
        }
        // stereo labels first: they register their places, which the atom maps avoid
        if (!common.getChiralitySupport().equals("off") && graph instanceof Molecule m) {
            paintStereoLabels(g, ctx, m, calc, points, fs);
        }
        for (MolAtom a : graph.atoms()) {
            Area area = labelArea(a, calc, points.get(a), fs);
            if (a.hasCharge() && ChargeStateChecker.isChargeVisible(a)) {
                // A charge takes its atom's label colour when the atom has a label, and the
                // foreground otherwise.
                g.setColor(labels.containsKey(a) ? states.getColor(a, doc) : fg);
                Area sign = new ChargeSignFactoryBuilder().withCharge(a.getCharge()).withFont(fs.getFont())
                        .withFontRenderContext(fs.getFontRenderingContext()).withCircle(common.isChargeWithCircle())
                        .createChargeShape();
                LabelingSubject subject = new LabelingSubject(a);
                new ChargePainter(ctx, g, new ChargeContext(subject, transformations.getTransformMatrix(), sign, area))
                        .paintTo(subject);
            }
            // Maps and indices are painted when mapping is visible or any numbering type is set.
            if (common.isAtomMappingVisible() || common.getAtomNumberingType() > 0) {
                new AtomMapAndIndexPainter(ctx).graphics(g)
                        .context(ctx.getAtomMappingPainterContext(fs, graph, a, area)).paintFor(a);
            }
        }
        shadows.paintAttachmentShadow(g, graph, doc);
        // Cleared so the next graph starts without this graph's label areas.
        calc.labelAreas.clear();
    }

    /**
     * Draws the CIP labels (R, S) of the stereo centres, perceived from the 2D wedges or the
     * stored configuration.
     */
    private void paintStereoLabels(Graphics2D g, GlobalPainterContext ctx, Molecule m, DefaultCalculations calc,
            Map<MolAtom, Point2D> points, FontSettings fs) {
        // The atoms of the CDK copy are read back by index, so the conversion must keep the atom
        // order.
        IAtomContainer c = CdkConverter.toCdk(m, false);
        if (!c.stereoElements().iterator().hasNext() && m.getDim() == 2) {
            // When no stereo elements are stored, a 2D molecule gets them perceived from its
            // coordinates and wedges.
            c.setStereoElements(StereoElementFactory.using2DCoordinates(c).createAll());
        }
        // Sets the CIP descriptor property on each atom where one applies.
        CIPTool.label(c);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(fs.getSmallFont());
        g2.setColor(ctx.getColorCollection().getForeground());
        boolean allPossible = common.getChiralitySupport().equals("allPossible");
        for (int i = 0; i < m.getAtomCount(); i++) {
            String cip = c.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
            // Only the tetrahedral descriptors R, S, r and s are drawn; all others are skipped.
            if (cip != null && cip.matches("[RSrs]")) {
                MolAtom a = m.getAtom(i);
                String text = RSStereoLabel.create(
                        CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.valueOf(cip), allPossible);
                // labelArea reads calc.labelAreas, so stereo labels must be painted while the
                // areas are still recorded.
                StereoContext sc = new StereoContext(a, transformations, labelArea(a, calc, points.get(a), fs), common,
                        ctx.getPaintSettings());
                new StereoPainter(ctx, g2, new StereoPainterAtomLabelPositionCalculator(sc), text)
                        .paintTo(new LabelingSubject(a));
            }
        }
        g2.dispose();
    }

    /**
     * Returns the screen area of the atom's label, for placing marks next to it.
     *
     * @return the label area, or a small circle round the point of an atom without label
     */
    private static Area labelArea(MolAtom a, DefaultCalculations calc, Point2D p, FontSettings fs) {
        // Only the recorded area is read; the document argument plays no part in this lookup.
        Area area = calc.createAtomLabelArea(a, null);
        if (area.isEmpty()) {
            // The radius is a quarter of the font size: a 12 pt font gives a circle 6 px across.
            double r = fs.getFont().getSize2D() / 4;
            area = new Area(new Ellipse2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r));
        }
        return area;
    }
}
