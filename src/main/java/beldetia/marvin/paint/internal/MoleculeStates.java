/*
 * Lists the molecule state that painters query while painting: the main graph, paint document and
 * union graph, atom colors and fonts, labels and label visibility, incipient bonds, paintable
 * objects, lone-pair needs, transparency, and whether a graph has Sgroups. MoleculeShadowPainter
 * calls hasSgroups before walking Sgroups, and a false result skips every Sgroup shadow of that
 * molecule; it calls getColor to color attachment lines.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

interface MoleculeStates {

	MoleculeGraph getMainMoleculeGraph(MDocument doc);

	List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> bondAtoms,
			MoleculeGraph m);

	FontSettings getFontSettingsForAtom(Graphics2D g, MolAtom atom,
			MDocument doc);

	Color getColor(MolAtom atom, MDocument doc);

	String getTheActuallyPaintedLabel(MolAtom atom);

	String getExtraLabels(MolAtom atom, int bondCount);

	boolean isTransparent();

	boolean isLonePairPainterNeeded(MolAtom atom, int labelVisibility,
			MoleculeGraph molecule);

	int getLabelVisibility(MolAtom atom);

	void resetLabellerAndSetMolecule(MoleculeGraph molecule);

	void resetAtomsTemporaryEflowProperties(MolAtom atom, MDocument d);

	/**
	 * @return a list of paintable objects
	 */
	List<Object> getPaintableObjects(MDocument document,
			MoleculeGraph mainMolecule, List<MolAtom[]> chiralAtoms);

	boolean hasSgroups(MoleculeGraph molecule);

	MoleculeGraph getMoleculeGraph(MDocument doc, MoleculeGraph mol);

	MDocument getPaintDocument(MDocument doc, MoleculeGraph mainMol,
			MoleculeGraph root);

	MoleculeGraph getUnionMolecule(MoleculeGraph molecule);

}
