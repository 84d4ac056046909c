package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.cache.RingAreas;
import beldetia.marvin.paint.cache.RingAreasCache;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexAndMapLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Creates the context object based on the MolPainter's state.
 * It is important that this class should only have to be instantiated once during the
 * complete paint process.
 *
 */
public class AtomMappingPainterContextDerivator {

    private final AtomLabelArea atomLabelArea;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final GlobalPainterContext painterContext;
    private IndexLabelProvider indexLabelProvider;

    public AtomMappingPainterContextDerivator(final GlobalPainterContext globalPainterContext) {
        this.common = globalPainterContext.getCommon();
        this.transformations = globalPainterContext.getTransformations();
        this.atomLabelArea = new AtomLabelArea();
        painterContext = globalPainterContext;
    }

    public AtomMappingPainterContext derive(final FontSettings fontSettings,
                                            final MoleculeGraph moleculeGraph,
                                            final MolAtom atom,
                                            final Area atomLabelArea) {

        // The provider is built from the graph of the first call only. Later calls reuse it
        // whatever graph they pass.
        if (indexLabelProvider == null) {
            indexLabelProvider = new IndexLabelProvider(moleculeGraph);
        }

        // Re-read on every call, so changes to numbering type or zero-based indexing in common
        // between atoms take effect.
        indexLabelProvider.setAtomNumberingType(common.getAtomNumberingType());
        indexLabelProvider.setZeroBasedAtomIndexingEnabled(common.isZeroBasedAtomIndexingEnabled());

        final AtomMappingStateChecker mapStateChecker = new AtomMappingStateChecker(common.isAtomMappingVisible());
        final AtomIndexStateChecker indexStateChecker = new AtomIndexStateChecker(common.getAtomNumberingType());

        final IndexAndMapLabelProvider indexAndMapLabelProvider =
                new IndexAndMapLabelProvider(mapStateChecker,
                                             indexStateChecker,
                                             indexLabelProvider);

        final String label = indexAndMapLabelProvider.getLabelFor(atom);
        // Looked up by the atom's parent, not by the moleculeGraph argument.
        final RingAreas areasForRingSet = RingAreasCache.getInstance().getRingAreas(atom.getParent());

        final boolean shouldShowImplicitHydrogen = shouldShowImplicitHydrogen(atom);

        // The transform result is read back through screenCoordinate. Copying first leaves the
        // atom's stored location untouched.
        final DPoint3 screenCoordinate = new DPoint3(atom.getLocation());
        transformations.transform(screenCoordinate);
        // Bounds of the bare symbol in the small font, without any hydrogen text; the sanitized
        // label area is computed from these.
        final Rectangle2D withoutHBounds = fontSettings.getBounds(atom.getSymbol(), FontType.Small);

        // Two different objects with the same name: the first argument is the label Area
        // parameter, and this.atomLabelArea is the AtomLabelArea helper used as sanitizer.
        return new DefaultAtomMappingPainterContext(atomLabelArea,
                                                    areasForRingSet,
                                                    fontSettings,
                                                    transformations,
                                                    this.atomLabelArea,
                                                    common.getBoldBondWidth(),
                                                    label,
                                                    withoutHBounds,
                                                    screenCoordinate,
                                                    shouldShowImplicitHydrogen,
                                                    mapStateChecker,
                                                    indexStateChecker,
                                                    painterContext.getLabelRegister());
    }

    /**
     * Decide whether or not to show the implicit hydrogen.
     * The following settings are implemented:
     * <OL>
     * <LI align="left">off: implicit hydrogens are not shown.</LI>
     * <LI align="left">all: implicit hydrogens are shown for all atoms.</LI>
     * <LI align="left">hetero: implicit hydrogens are shown for non-carbon, non-hydrogen atoms.</LI>
     * <LI align="left">heteroterm: implicit hydrogens are shown for non-carbon, non-hydrogen atoms
     * and terminal atoms.</LI>
     * </OL>
     *
     * @param atom the atom to check the implicit hydrogen for
     * @return true if the implicit hydrogen should be displayed, false otherwise
     */
    private boolean shouldShowImplicitHydrogen(final MolAtom atom) {

        // Unknown or null settings fall through and return false, the same as "off".
        boolean shouldShowImplicitHydrogen = false;

        final boolean atomHasAtLeastOneImplicitHydrogen = atom.getImplicitHcount() > 0;
        final boolean isHetero = isHetero(atom);

        final String implicitH = common.getImplicitH();

        if ("off".equals(implicitH)) {
            shouldShowImplicitHydrogen = false;
        } else if ("hetero".equals(implicitH)) {
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHetero;
        } else if ("heteroterm".equals(implicitH)) {
            final boolean isHeteroOrIsTerminalAtom = isHetero || atom.isTerminalAtom();
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHeteroOrIsTerminalAtom;
        } else if ("all".equals(implicitH)) {
            // Unlike the hetero modes, "all" does not check the implicit hydrogen count, so atoms
            // without implicit hydrogens also return true.
            shouldShowImplicitHydrogen = true;
        }

        return shouldShowImplicitHydrogen;
    }

    /**
     * Returns true for hetero atom.
     *
     * @param ma the atom
     * @return true if hetero, false otherwise
     */
    private boolean isHetero(final MolAtom ma) {
        // Lower-cased so "C" and "c" both count as carbon. Only exact "c" and "h" match, so "Cl"
        // or "He" count as hetero.
        final String atomSymbol = ma.getSymbol().toLowerCase();

        final boolean isNotCarbon = !"c".equals(atomSymbol);
        final boolean isNotHydrogen = !"h".equals(atomSymbol);

        return isNotCarbon && isNotHydrogen;
    }

    /**
     * Calculates the screen area for the ring atoms in a ring set.
     *
     * @param mg the molecule graph containing the ring atoms
     * @param setdef the int[][] describing a ring set.
     * @return the RingAreas
     */
    public RingAreas getAreasForRingSet(MoleculeGraph mg, int[][] setdef) {
        // Each row of setdef holds atom indices into mg for one ring, and each index must be valid
        // for mg. Every ring becomes one Area.
        RingAreas atmAreas = new RingAreas(mg);
        for (int i = 0; i < setdef.length; i++) {
            Path2D p = new GeneralPath();
            for (int j = 0; j < setdef[i].length; j++) {
                int idx = setdef[i][j];
                DPoint3 loc = new DPoint3(mg.getAtom(idx).getLocation());
                Point2D loc2 = this.transformations.transform(loc);

                // A fresh path has no current point, so the first atom starts the outline and
                // later atoms extend it. For example, ring {0, 1, 2} gives moveTo(atom 0),
                // lineTo(atom 1), lineTo(atom 2).
                Point2D curPoint = p.getCurrentPoint();

                if (curPoint == null) {
                    p.moveTo(loc2.getX(), loc2.getY());
                } else {
                    p.lineTo(loc2.getX(), loc2.getY());
                }
            }
            // Area closes the open path implicitly, so the ring outline ends back at its first
            // atom. An empty row adds an empty area.
            atmAreas.add(new Area(p));
        }
        return atmAreas;
    }
}
