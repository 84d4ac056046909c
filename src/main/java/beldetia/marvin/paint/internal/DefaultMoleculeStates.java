/*
 * Decides which atoms carry a label, how many implicit hydrogens each label shows and on which
 * side, using the implicit-H and carbon visibility settings of MolPainterCommon. From that it
 * builds the TeX-like label string. getLabelVisibility gates getShownHCount, which drives both the
 * label text and the label position in DefaultCalculations, so all three agree on one atom.
 * Colours come from the painter context's colour collection. Editor-only queries answer empty or
 * false, and the document objects are handed out as a fresh list.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.colors.LabelColorProvider;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The molecule state of an export painting: atom colours by the colour scheme, the labels with
 * their implicit hydrogens, which carbons show a label.
 */
public class DefaultMoleculeStates implements MoleculeStates {

    private final MolPainterCommon common;
    private final ColorCollection colors;

    public DefaultMoleculeStates(GlobalPainterContext ctx) {
        this.common = ctx.getCommon();
        this.colors = ctx.getColorCollection();
    }

    @Override
    public MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        return doc.getMainMoleculeGraph();
    }

    @Override
    public List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> bondAtoms, MoleculeGraph m) {
        return new ArrayList<>();
    }

    @Override
    public FontSettings getFontSettingsForAtom(Graphics2D g, MolAtom atom, MDocument doc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Color getColor(MolAtom atom, MDocument doc) {
        // A new provider is built on each call from the atom, the shared settings and the colour
        // collection.
        return (Color) new LabelColorProvider(atom, common, colors).getColoredPaint();
    }

    /**
     * Returns the label drawn for the atom.
     *
     * @return the symbol (or alias) with the mass number and the implicit hydrogens shown, in
     * simple TeX ("NH_2", "^{13}CH_3");
     * the hydrogens stand on the side away from the bonds ("HO")
     */
    @Override
    public String getTheActuallyPaintedLabel(MolAtom atom) {
        // An empty alias counts as none, and the query label wins over the symbol only when it is
        // non-null.
        String s = atom.getAliasstr() != null && !atom.getAliasstr().isEmpty() ? atom.getAliasstr()
                : atom.getQueryLabel() != null ? atom.getQueryLabel() : atom.getSymbol();
        if (atom.getMassno() > 0) {
            // The mass number goes before the symbol or alias as a superscript: mass 13 on C gives
            // ^{13}C.
            s = "^{" + atom.getMassno() + "}" + s;
        }
        int h = getShownHCount(atom);
        if (h == 0) {
            return s;
        }
        // One hydrogen is written without a count and two give H_2: O with one H on the left reads
        // HO, and N with two H on the right reads NH_2.
        String hs = h == 1 ? "H" : "H_" + h;
        return isLabelOnLeft(atom) ? hs + s : s + hs;
    }

    /**
     * Returns how many implicit hydrogens the atom's label shows.
     *
     * @return the implicit hydrogens shown by the implicit-H setting
     */
    int getShownHCount(MolAtom atom) {
        // Atomic numbers from 119 up are excluded in every mode; hydrogen and carbon are not
        // counted as hetero.
        boolean hetero = atom.getAtno() != 6 && atom.getAtno() != 1 && atom.getAtno() < 119;
        boolean shown = switch (common.getImplicitH()) {
        case "all" -> atom.getAtno() < 119;
        case "hetero" -> hetero;
        // heteroterm adds carbons with at most one bond, but a terminal carbon still shows 0 when
        // its label is hidden: with carbon visibility off, getLabelVisibility gives 0, so the
        // count drops to 0.
        case "heteroterm" -> hetero || atom.getAtno() == 6 && atom.getBondCount() <= 1;
        // Any other setting value shows no hydrogens.
        default -> false;
        };
        return shown && getLabelVisibility(atom) != 0 ? atom.getImplicitHcount() : 0;
    }

    /**
     * Returns whether the hydrogens go on the left of the atom's symbol.
     *
     * @return true when the bonds point to the right, so the hydrogens go on the left, and for a
     * bondless O, S, Se, Te or halogen (H_2O, HCl)
     */
    boolean isLabelOnLeft(MolAtom atom) {
        double[] w = new double[3];
        // bondweights fills w, and only its first component decides, against a threshold of 0.1.
        atom.bondweights(w, null);
        return w[0] > 0.1
                || atom.getBondCount() == 0 && List.of(8, 9, 16, 17, 34, 35, 52, 53, 85).contains(atom.getAtno());
    }

    @Override
    public String getExtraLabels(MolAtom atom, int bondCount) {
        return "";
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean isLonePairPainterNeeded(MolAtom atom, int labelVisibility, MoleculeGraph molecule) {
        return false;
    }

    /**
     * Returns whether the atom shows a label.
     *
     * @return 1 when the atom shows a label, 0 when not: carbons show one when alone, charged,
     * an isotope, a query of their own, or per the carbon visibility ("on"; "inChain": in a straight chain)
     */
    @Override
    public int getLabelVisibility(MolAtom atom) {
        // Any atom other than carbon always shows a label, hydrogen included.
        if (atom.getAtno() != 6 || atom.getBondCount() == 0 || atom.hasCharge() || atom.getMassno() != 0
                || atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()
                || atom.getQueryLabel() != null && !atom.getQueryLabel().equals(atom.getSymbol())) {
            return 1;
        }
        // Only plain, bonded carbons reach the carbon visibility setting, and an unknown value
        // hides them.
        return switch (common.getCarbonVisibility()) {
        case "on" -> 1;
        case "inChain" -> isStraight(atom) ? 1 : 0;
        default -> 0;
        };
    }

    private static boolean isStraight(MolAtom atom) {
        // Only carbons with exactly two bonds can be straight; chain ends and branch points never
        // are.
        if (atom.getBondCount() != 2) {
            return false;
        }
        DPoint3 p = atom.getLocation();
        DPoint3 a = atom.getBond(0).getOtherAtom(atom).getLocation();
        DPoint3 b = atom.getBond(1).getOtherAtom(atom).getLocation();
        // The cosine of the angle between the two bonds, from their 2D dot product divided by the
        // product of the bond lengths.
        double cos = ((a.x - p.x) * (b.x - p.x) + (a.y - p.y) * (b.y - p.y)) / (p.distance2D(a) * p.distance2D(b));
        // A cosine below -0.985 means an angle over roughly 170 degrees. A zero-length bond makes
        // the cosine NaN, which fails the test, so such an atom counts as bent.
        return cos < -0.985;
    }

    @Override
    public void resetLabellerAndSetMolecule(MoleculeGraph molecule) {
    }

    @Override
    public void resetAtomsTemporaryEflowProperties(MolAtom atom, MDocument d) {
    }

    @Override
    public List<Object> getPaintableObjects(MDocument document, MoleculeGraph mainMolecule, List<MolAtom[]> chiralAtoms) {
        // A new list, so callers can change it without touching the document's objects.
        return new ArrayList<>(document.getObjects());
    }

    @Override
    public boolean hasSgroups(MoleculeGraph molecule) {
        // Only a Molecule can hold S-groups here; other graphs answer false.
        return molecule instanceof Molecule m && m.getSgroupCount() > 0;
    }

    @Override
    public MoleculeGraph getMoleculeGraph(MDocument doc, MoleculeGraph mol) {
        // A null graph falls back to the document's main graph.
        return mol != null ? mol : doc.getMainMoleculeGraph();
    }

    @Override
    public MDocument getPaintDocument(MDocument doc, MoleculeGraph mainMol, MoleculeGraph root) {
        return doc;
    }

    @Override
    public MoleculeGraph getUnionMolecule(MoleculeGraph molecule) {
        return molecule.getGraphUnion();
    }
}
