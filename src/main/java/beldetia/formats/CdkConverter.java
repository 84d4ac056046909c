/*
 * Translates in both directions between the model's Molecule and RxnMolecule and CDK's
 * IAtomContainer and IReaction. Atom and bond indices stay aligned, so callers can pair objects by
 * position. toCdk decides whether a container must be a query one, then adds atoms, bonds,
 * tetrahedral and double-bond stereo, S-groups and properties in that order, using an identity map
 * from model objects to indices. fromCdk reverses this: it detects the dimension from the
 * coordinates and rebuilds query strings as SMARTS. Further helpers split SMARTS reaction
 * containers into components, convert hydrogens through CDK and apply the shared aromaticity
 * model.
 */
package beldetia.formats;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.HydrogenPlacer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.sgroup.SgroupBracket;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The converter between the molecule model and CDK. Atom i and bond j of a molecule are atom i
 * and bond j of its CDK container; the components of a reaction keep their order on each side.
 * Query atoms and bonds (SMARTS) keep their expressions as SMARTS text in the model.
 */
public final class CdkConverter {

    /**
     * Every container, atom and bond created here comes from this silent builder, so the objects
     * send no change notifications.
     */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /** The property of a reaction component read from a SMARTS component group such as ([C:1].[N:2]). */
    public static final String COMPONENT_GROUP = "componentGroup";

    /**
     * Atom numbers given to model atoms read from CDK pseudo atoms. fromCdk uses ATTACHMENT_POINT
     * when the pseudo atom has an attachment point number and PSEUDO otherwise; toCdk restores the
     * attachment number only for ATTACHMENT_POINT.
     */
    private static final int PSEUDO = 136;
    private static final int ATTACHMENT_POINT = 138;
    /** The line width of brackets, that of the bonds. */
    private static final double BRACKET_WIDTH = 0.066666;

    /** The aromaticity model of unique SMILES, identity search and the standardizer. */
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private CdkConverter() {
    }

    /**
     * Converts a molecule to a CDK container.
     *
     * @return a query container when an atom or bond has a query string or a bond a query type
     * (5 to 8), else a plain one
     */
    public static IAtomContainer toCdk(Molecule mol) {
        // A single query string on any atom or bond makes the whole container a query one; each
        // loop stops at the first one found.
        boolean query = false;
        for (int i = 0; i < mol.getAtomCount() && !query; i++) {
            query = mol.getAtom(i).getQueryString() != null;
        }
        for (int i = 0; i < mol.getBondCount() && !query; i++) {
            query = mol.getBond(i).getQueryString() != null;
        }
        return toCdk(mol, query);
    }

    /**
     * Converts a molecule to a CDK container of the given kind.
     *
     * @param query true for query atoms and bonds (plain ones then match by element, charge, mass
     * number and bond type), false for plain atoms and bonds (query bond kinds stay query bonds)
     */
    public static IAtomContainer toCdk(Molecule mol, boolean query) {
        // Query bond types 5 to 8 force a QueryAtomContainer even when query is false; the atoms
        // then stay plain atoms.
        boolean queryBonds = query;
        for (int i = 0; i < mol.getBondCount() && !queryBonds; i++) {
            queryBonds = mol.getBond(i).getType() >= 5 && mol.getBond(i).getType() <= 8;
        }
        // query bonds are kept as such (e.g. by the molfile writers) only in a query container
        IAtomContainer c = queryBonds ? new QueryAtomContainer(BUILDER) : BUILDER.newAtomContainer();
        // An identity map, so two distinct atoms or bonds that compare equal still get their own
        // index. Atoms and bonds share the map as separate keys.
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            index.put(a, i);
            // Atoms are added in model order, so atom i of the container is atom i of the
            // molecule, which every later lookup through index relies on.
            c.addAtom(toCdk(a, mol.getDim(), query));
            IAtom x = c.getAtom(i);
            if (a.getAtomMap() > 0) {
                x.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
            }
            // One single electron is added per unit of the radical count, so a radical value of 2
            // adds two single electrons on that atom; fromCdk counts them back.
            for (int k = 0; k < a.getRadical(); k++) {
                c.addSingleElectron(i);
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            index.put(b, i);
            IAtom a1 = c.getAtom(index.get(b.getAtom1()));
            IAtom a2 = c.getAtom(index.get(b.getAtom2()));
            int type = b.getType();
            IBond y;
            // In a query container, or for a query bond type, the bond's own SMARTS takes
            // precedence over the expression of its type; malformed SMARTS makes parseBond throw
            // IllegalArgumentException.
            if (query || type >= 5 && type <= 8) {
                y = new QueryBond(a1, a2, b.getQueryString() != null ? parseBond(b.getQueryString()) : bondExpr(type));
            } else {
                // Type 4 becomes an UNSET order with aromatic flags on the bond and on both atoms,
                // and fromCdk maps such a bond back to 4. Every type other than 2, 3 and 4 becomes
                // SINGLE here.
                y = BUILDER.newInstance(IBond.class, a1, a2, type == 2 ? IBond.Order.DOUBLE
                        : type == 3 ? IBond.Order.TRIPLE : type == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE);
                if (type == 4) {
                    y.setIsAromatic(true);
                    a1.setIsAromatic(true);
                    a2.setIsAromatic(true);
                }
            }
            // Only the STEREO1 bits are read. The display always points from atom1, and wedge()
            // maps WedgeBegin and WedgedHashBegin back to UP and DOWN.
            int wedge = b.getFlags() & MolBond.STEREO1_MASK;
            // Type 9 is shown as an arrow and takes no wedge; fromCdk turns either arrow display
            // back into type 9.
            if (type == 9) {
                y.setDisplay(IBond.Display.ArrowEnd);
            } else if (wedge != 0) {
                y.setDisplay(wedge == MolBond.UP ? IBond.Display.WedgeBegin
                        : wedge == MolBond.DOWN ? IBond.Display.WedgedHashBegin : IBond.Display.Wavy);
            }
            c.addBond(y);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Ligands keep the model's order; chirality 1 becomes CLOCKWISE and any other value
            // ANTI_CLOCKWISE.
            MolAtom[] l = a.getStereoLigands();
            if (l != null) {
                IAtom[] ligands = new IAtom[l.length];
                for (int k = 0; k < l.length; k++) {
                    ligands[k] = c.getAtom(index.get(l[k]));
                }
                c.addStereoElement(new TetrahedralChirality(c.getAtom(i), ligands, a.getChirality() == 1
                        ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            // l[0] and l[1] are the neighbouring bonds that the configuration refers to; cis-trans
            // value 1 becomes OPPOSITE and any other value TOGETHER.
            MolBond[] l = mol.getBond(i).getCisTransBonds();
            if (l != null) {
                c.addStereoElement(new DoubleBondStereochemistry(c.getBond(i),
                        new IBond[] {c.getBond(index.get(l[0])), c.getBond(index.get(l[1]))},
                        mol.getBond(i).getCisTrans() == 1 ? IDoubleBondStereochemistry.Conformation.OPPOSITE
                                : IDoubleBondStereochemistry.Conformation.TOGETHER));
            }
        }
        // Only superatom, repeating-unit and data S-groups are converted; groups of any other kind
        // are skipped by the continue below.
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            org.openscience.cdk.sgroup.Sgroup x = new org.openscience.cdk.sgroup.Sgroup();
            if (sg instanceof SuperatomSgroup s) {
                x.setType(SgroupType.CtabAbbreviation);
                x.setSubscript(s.getSubscript());
                if (s.isExpanded()) {
                    x.putValue(SgroupKey.CtabExpansion, true);
                }
            } else if (sg instanceof RepeatingUnitSgroup s) {
                x.setType(SgroupType.CtabStructureRepeatUnit);
                x.setSubscript(s.getSubscript());
                if (s.getConnectivity() != null) {
                    x.putValue(SgroupKey.CtabConnectivity, s.getConnectivity());
                }
                // Bracket points are taken in pairs, as the two ends of one bracket; an odd last
                // point is ignored, so 5 points give 2 brackets.
                for (int k = 0; s.getBracket() != null && k + 1 < s.getBracket().getPointCount(); k += 2) {
                    DPoint3 p = s.getBracket().getPoint(k);
                    DPoint3 q = s.getBracket().getPoint(k + 1);
                    x.addBracket(new SgroupBracket(p.x, p.y, q.x, q.y));
                }
            } else if (sg instanceof DataSgroup s) {
                x.setType(SgroupType.CtabData);
                x.putValue(SgroupKey.DataFieldName, s.getFieldName());
                x.putValue(SgroupKey.Data, s.getData());
            } else {
                continue;
            }
            for (MolAtom a : sg.getAtomArray()) {
                x.addAtom(c.getAtom(index.get(a)));
            }
            // Crossing bonds are those with exactly one end inside the group, such as the bond
            // joining an abbreviation to the rest of the molecule; data groups get none.
            for (IBond y : c.bonds()) {
                if (!(sg instanceof DataSgroup) && x.getAtoms().contains(y.getBegin()) != x.getAtoms().contains(y.getEnd())) {
                    x.addBond(y);
                }
            }
            sgroups.add(x);
        }
        if (!sgroups.isEmpty()) {
            // The property is set only when at least one group was converted.
            c.setProperty(CDKConstants.CTAB_SGROUPS, sgroups);
        }
        copyProperties(mol, c);
        return c;
    }

    /**
     * Builds one CDK atom: a QueryAtom whose expression comes from the atom's SMARTS or from
     * atomExpr, a plain Atom for elements 1 to 118, or a PseudoAtom labelled with the alias or
     * "*". Charge, mass number and coordinates are then set the same way for all three kinds.
     */
    private static IAtom toCdk(MolAtom a, int dim, boolean query) {
        int atno = a.getAtno();
        IAtom x;
        if (query) {
            QueryAtom q = new QueryAtom(BUILDER);
            q.setExpression(a.getQueryString() != null ? parseAtom(a.getQueryString()) : atomExpr(a));
            if (atno >= 1 && atno <= 118) {
                q.setAtomicNumber(atno);
                q.setSymbol(Elements.ofNumber(atno).symbol());
            } else {
                q.setSymbol("*"); // the MDL writers write a query other than an atom list by its symbol
            }
            x = q;
        } else if (atno >= 1 && atno <= 118) {
            x = new Atom(atno);
            // Only plain atoms carry the model's implicit hydrogen count; pseudo atoms are fixed
            // at 0, and query atoms get no count set.
            x.setImplicitHydrogenCount(a.getImplicitHcount());
        } else {
            IPseudoAtom p = new PseudoAtom(a.getAliasstr() != null ? a.getAliasstr() : "*");
            if (atno == ATTACHMENT_POINT) {
                p.setAttachPointNum(a.getRgroupAttachmentPointOrder());
            }
            p.setImplicitHydrogenCount(0);
            x = p;
        }
        x.setFormalCharge(a.getCharge());
        // A mass number of 0 means none and leaves CDK's value unset.
        if (a.getMassno() > 0) {
            x.setMassNumber(a.getMassno());
        }
        // No coordinates are set for any other dimension, so fromCdk later reads back dimension 0.
        if (dim == 2) {
            x.setPoint2d(new Point2d(a.getX(), a.getY()));
        } else if (dim == 3) {
            x.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
        }
        return x;
    }

    /**
     * Returns the query expression of a plain atom: element, charge and mass number when given;
     * any atom for other atoms, but for the molfile's Q no C and no H, A no H and QH no C.
     */
    public static Expr atomExpr(MolAtom a) {
        // For example, alias Q adds both negations and gives "not C and not H", while QH adds only
        // "not C"; any other alias leaves the match-anything expression.
        if (a.getAtno() < 1 || a.getAtno() > 118) {
            Expr e = new Expr(Expr.Type.TRUE);
            if ("Q".equals(a.getAliasstr()) || "QH".equals(a.getAliasstr())) {
                e.and(new Expr(Expr.Type.ELEMENT, 6).negate());
            }
            if ("Q".equals(a.getAliasstr()) || "A".equals(a.getAliasstr())) {
                e.and(new Expr(Expr.Type.ELEMENT, 1).negate());
            }
            return e;
        }
        // A charge or mass number of 0 adds no test, so such an atom matches any charge or isotope
        // of its element.
        Expr e = new Expr(Expr.Type.ELEMENT, a.getAtno());
        if (a.getCharge() != 0) {
            e.and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
        }
        if (a.getMassno() != 0) {
            e.and(new Expr(Expr.Type.ISOTOPE, a.getMassno()));
        }
        return e;
    }

    /**
     * Type 1, type 9 and any unknown type fall to the default single aliphatic order; bondType
     * maps that expression back to 1.
     */
    private static Expr bondExpr(int type) {
        switch (type) {
            case 2:
            case 3:
                // The type number is the bond order, so 2 gives double and 3 gives triple.
                return new Expr(Expr.Type.ALIPHATIC_ORDER, type);
            case 4:
                return new Expr(Expr.Type.IS_AROMATIC);
            case 5:
                return new Expr(Expr.Type.SINGLE_OR_DOUBLE);
            case 6:
                return new Expr(Expr.Type.SINGLE_OR_AROMATIC);
            case 7:
                return new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
            case 8:
                return new Expr(Expr.Type.TRUE);
            default:
                return new Expr(Expr.Type.ALIPHATIC_ORDER, 1);
        }
    }

    /**
     * Parses the text as a one-atom SMARTS and returns its expression; text that fails to parse,
     * or that yields more or fewer than one atom, throws IllegalArgumentException.
     */
    private static Expr parseAtom(String smarts) {
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        if (!Smarts.parse(q, smarts) || q.getAtomCount() != 1) {
            throw new IllegalArgumentException("Bad SMARTS atom: " + smarts);
        }
        // deref unwraps the container's reference to reach the QueryAtom that holds the
        // expression.
        return ((QueryAtom) AtomRef.deref(q.getAtom(0))).getExpression();
    }

    private static Expr parseBond(String smarts) {
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        // The bond text is placed between two any-atoms, so "=" is parsed as *=*, and the result
        // must contain exactly one bond.
        if (!Smarts.parse(q, "*" + smarts + "*") || q.getBondCount() != 1) {
            throw new IllegalArgumentException("Bad SMARTS bond: " + smarts);
        }
        return ((QueryBond) BondRef.deref(q.getBond(0))).getExpression();
    }

    /**
     * Converts a CDK container to a molecule.
     *
     * @return a new molecule: atom i and bond j are atom i and bond j of the container
     */
    public static Molecule fromCdk(IAtomContainer c) {
        Molecule m = new Molecule();
        // Whether the container holds queries is judged from its first atom only; this decides
        // below whether query bonds keep their SMARTS.
        boolean query = c.getAtomCount() > 0 && AtomRef.deref(c.getAtom(0)) instanceof QueryAtom;
        // The dimension is 3 if any atom has a nonzero 3D point, else 2 if any atom has a nonzero
        // 2D point, else 0. Points at the origin count as no point, so a lone atom at (0,0) gives
        // 0.
        int dim = 0;
        for (IAtom x : c.atoms()) {
            if (x.getPoint3d() != null && (x.getPoint3d().x != 0 || x.getPoint3d().y != 0 || x.getPoint3d().z != 0)) {
                dim = 3;
            } else if (dim == 0 && x.getPoint2d() != null && (x.getPoint2d().x != 0 || x.getPoint2d().y != 0)) {
                dim = 2;
            }
        }
        m.setDim(dim);
        for (IAtom ref : c.atoms()) {
            IAtom x = AtomRef.deref(ref);
            MolAtom a;
            if (x instanceof IPseudoAtom p) {
                // A pseudo atom with an attachment number becomes ATTACHMENT_POINT, any other
                // becomes PSEUDO; its label is kept as the alias, which toCdk reuses.
                a = new MolAtom(p.getAttachPointNum() > 0 ? ATTACHMENT_POINT : PSEUDO);
                a.setRgroupAttachmentPointOrder(p.getAttachPointNum());
                a.setAliasstr(p.getLabel());
            } else if (x instanceof QueryAtom q) {
                // The element is the first one found in the expression, or 0 when there is none;
                // the full expression is kept as generated SMARTS.
                a = new MolAtom(elementOf(q.getExpression()));
                a.setQueryString(Smarts.generateAtom(q.getExpression()));
            } else {
                a = new MolAtom(x.getAtomicNumber() == null ? 0 : x.getAtomicNumber());
            }
            // CDK's null values become 0, which is the value toCdk treats as unset.
            a.setCharge(x.getFormalCharge() == null ? 0 : x.getFormalCharge());
            a.setMassno(x.getMassNumber() == null ? 0 : x.getMassNumber());
            a.setImplicitHcount(x.getImplicitHydrogenCount() == null ? 0 : x.getImplicitHydrogenCount());
            Object map = x.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            // Only an Integer mapping is kept; a missing or other value means no map, 0.
            a.setAtomMap(map instanceof Integer i ? i : 0);
            // The radical count is the number of single electrons on the atom, the inverse of the
            // loop in toCdk.
            a.setRadical(c.getConnectedSingleElectronsCount(ref));
            // Only the coordinates of the detected dimension are copied; atoms lacking them get no
            // location set here.
            if (dim == 3 && x.getPoint3d() != null) {
                a.setLocation(new DPoint3(x.getPoint3d().x, x.getPoint3d().y, x.getPoint3d().z));
            } else if (dim == 2 && x.getPoint2d() != null) {
                a.setLocation(new DPoint3(x.getPoint2d().x, x.getPoint2d().y, 0));
            }
            m.add(a);
        }
        for (IBond ref : c.bonds()) {
            IBond y = BondRef.deref(ref);
            // c.indexOf finds each end at the same index as the model atom added above.
            MolAtom a1 = m.getAtom(c.indexOf(ref.getBegin()));
            MolAtom a2 = m.getAtom(c.indexOf(ref.getEnd()));
            int type;
            String q = null;
            // A query bond's type comes from its expression. Its SMARTS is kept only when the
            // first atom made the container a query one, so query bonds between plain atoms keep
            // only their type.
            if (y instanceof QueryBond qb) {
                type = bondType(qb.getExpression());
                q = query ? Smarts.generateBond(qb.getExpression()) : null;
            } else {
                IBond.Order o = y.getOrder() == null ? IBond.Order.UNSET : y.getOrder();
                // An aromatic bond without order gives 4, any other unordered bond gives 8, and
                // higher orders are capped at 3, so a QUADRUPLE bond gives 3.
                type = o == IBond.Order.UNSET && y.isAromatic() ? 4 : o == IBond.Order.UNSET ? 8 : Math.min(o.numeric(), 3);
            }
            IBond.Display d = y.getDisplay();
            // An arrow display makes the bond type 9, whatever its order.
            if (d == IBond.Display.ArrowEnd || d == IBond.Display.ArrowBeg) {
                type = 9;
            }
            // Displays that point from the end atom are swapped, so that atom1 in the model is the
            // start of the arrow or the narrow end of the wedge; the wedge flags themselves carry
            // no direction.
            boolean swap = d == IBond.Display.ArrowBeg || d == IBond.Display.WedgeEnd || d == IBond.Display.WedgedHashEnd;
            MolBond b = swap ? new MolBond(a2, a1, type | wedge(d)) : new MolBond(a1, a2, type | wedge(d));
            b.setQueryString(q);
            m.add(b);
        }
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            int config = configOf(se);
            // Elements whose configuration is 0, such as SMARTS ones without a stereo primitive,
            // are skipped.
            if (se instanceof ITetrahedralChirality t && config != 0) {
                MolAtom[] l = new MolAtom[t.getLigands().length];
                for (int k = 0; k < l.length; k++) {
                    l[k] = m.getAtom(c.indexOf(t.getLigands()[k]));
                }
                // RIGHT becomes chirality 1, which toCdk turns back into CLOCKWISE; any other
                // nonzero configuration becomes 2.
                m.getAtom(c.indexOf(t.getChiralAtom())).setChirality(l, config == IStereoElement.RIGHT ? 1 : 2);
            } else if (se instanceof IDoubleBondStereochemistry db && config != 0) {
                // The configuration number is passed on unchanged, so the model uses the numbering
                // that toCdk reads back, with 1 as OPPOSITE.
                m.getBond(c.indexOf(db.getStereoBond())).setCisTrans(new MolBond[] {
                        m.getBond(c.indexOf(db.getBonds()[0])), m.getBond(c.indexOf(db.getBonds()[1]))}, config);
            }
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = c.getProperty(CDKConstants.CTAB_SGROUPS);
        // A container without S-groups has no such property, which is treated as an empty list.
        for (org.openscience.cdk.sgroup.Sgroup x : sgroups == null ? List.<org.openscience.cdk.sgroup.Sgroup>of() : sgroups) {
            Sgroup sg;
            if (x.getType() == SgroupType.CtabAbbreviation) {
                sg = new SuperatomSgroup(m, x.getSubscript());
                ((SuperatomSgroup) sg).setExpanded(x.getValue(SgroupKey.CtabExpansion) != null);
            } else if (x.getType() == SgroupType.CtabStructureRepeatUnit) {
                // Connectivity and bracket are null when the CDK group has none.
                sg = new RepeatingUnitSgroup(m, x.getSubscript(), x.getValue(SgroupKey.CtabConnectivity), bracket(x));
            } else if (x.getType() == SgroupType.CtabData) {
                sg = new DataSgroup(m, x.getValue(SgroupKey.DataFieldName),
                        Objects.requireNonNullElse(x.getValue(SgroupKey.Data), ""), null, false);
            } else {
                continue;
            }
            // Only the atoms are carried over; crossing bonds are not stored in the model group.
            for (IAtom a : x.getAtoms()) {
                sg.add(m.getAtom(c.indexOf(a)));
            }
            m.addSgroup(sg);
        }
        copyProperties(c, m);
        return m;
    }

    /**
     * Returns the brackets of a CDK S-group as read, or null when it has none.
     */
    private static MBracket bracket(org.openscience.cdk.sgroup.Sgroup x) {
        // The two ends of each bracket are stored one after the other, the pairing that toCdk
        // reads back in steps of two.
        List<SgroupBracket> l = x.getValue(SgroupKey.CtabBracket);
        if (l == null || l.isEmpty()) {
            return null;
        }
        List<DPoint3> ends = new ArrayList<>();
        for (SgroupBracket b : l) {
            ends.add(new DPoint3(b.getFirstPoint().x, b.getFirstPoint().y, 0));
            ends.add(new DPoint3(b.getSecondPoint().x, b.getSecondPoint().y, 0));
        }
        return new MBracket(BRACKET_WIDTH, ends.toArray(new DPoint3[0]));
    }

    /**
     * Returns the wedge flags of a CDK bond display.
     *
     * @return the wedge flags of a CDK bond display, seen from its narrow end
     */
    public static int wedge(IBond.Display d) {
        // Begin and End variants give the same flags; callers express the direction by swapping
        // the bond's atoms.
        if (d == IBond.Display.WedgeBegin || d == IBond.Display.WedgeEnd) {
            return MolBond.UP;
        } else if (d == IBond.Display.WedgedHashBegin || d == IBond.Display.WedgedHashEnd) {
            return MolBond.DOWN;
        }
        return d == IBond.Display.Wavy ? MolBond.UP | MolBond.DOWN : 0;
    }

    /**
     * Returns the configuration of a stereo element: its own, or for one read from SMARTS (which
     * has none) the stereo primitive of its atom or bond (1 anticlockwise or opposite, 2 clockwise
     * or together); 0 if neither gives one.
     */
    private static int configOf(IStereoElement<?, ?> se) {
        // The focus is the chiral atom of a tetrahedral element or the stereo bond of a
        // double-bond element; deref exposes the query object, which may hold a SMARTS stereo
        // primitive.
        Object focus = se.getFocus() instanceof IAtom a ? AtomRef.deref(a) : BondRef.deref((IBond) se.getFocus());
        // The element's own order takes precedence; only an element with order 0 falls back to the
        // expression.
        return se.getConfigOrder() != 0 ? se.getConfigOrder() : focus instanceof QueryAtom q ? stereoOf(q.getExpression())
                : focus instanceof QueryBond q ? stereoOf(q.getExpression()) : 0;
    }

    private static int stereoOf(Expr e) {
        // An AND takes the larger value of its two sides, so a stereo test anywhere down a
        // conjunction is found; OR and all other nodes give 0. For example, an element AND a
        // stereochemistry value of 2 gives 2.
        return e.type() == Expr.Type.STEREOCHEMISTRY ? e.value()
                : e.type() == Expr.Type.AND ? Math.max(stereoOf(e.left()), stereoOf(e.right())) : 0;
    }

    private static int elementOf(Expr e) {
        // Takes the first element found through AND nodes, left side before right; any other
        // expression, such as an OR of elements, gives 0.
        switch (e.type()) {
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                return e.value();
            case AND:
                int l = elementOf(e.left());
                return l != 0 ? l : elementOf(e.right());
            default:
                return 0;
        }
    }

    /**
     * Only the left side of an AND counts. Orders above 3 are capped at 3, and any other
     * expression gives 8, the type that bondExpr maps back to TRUE.
     */
    private static int bondType(Expr e) {
        switch (e.type()) {
            case ORDER:
            case ALIPHATIC_ORDER:
                return Math.min(e.value(), 3);
            case IS_AROMATIC:
                return 4;
            case SINGLE_OR_DOUBLE:
                return 5;
            case SINGLE_OR_AROMATIC:
                return 6;
            case DOUBLE_OR_AROMATIC:
                return 7;
            case AND:
                return bondType(e.left());
            default:
                return 8;
        }
    }

    /**
     * Converts a reaction to a CDK reaction.
     *
     * @return the reaction with a container per component
     */
    public static IReaction toCdk(RxnMolecule rxn) {
        // null lets each component choose a plain or query container from its own contents.
        return reactionToCdk(rxn, null);
    }

    /**
     * Converts a reaction to a CDK reaction with containers of the given kind.
     *
     * @param query true for query containers, false for plain ones, null for each as needed
     */
    static IReaction reactionToCdk(RxnMolecule rxn, Boolean query) {
        IReaction r = BUILDER.newReaction();
        // Components are added side by side in index order, so the i-th container of each side is
        // the i-th component in the model.
        for (int side = 0; side < 3; side++) {
            for (int i = 0; i < rxn.getComponentCount(side); i++) {
                Molecule m = rxn.getComponent(side, i);
                IAtomContainer c = query == null ? toCdk(m) : toCdk(m, query);
                side(r, side).addAtomContainer(c);
            }
        }
        copyProperties(rxn, r);
        return r;
    }

    /**
     * Returns the reactants, products or agents of the reaction.
     *
     * @param side {@link RxnMolecule#REACTANTS}, {@link RxnMolecule#PRODUCTS} or {@link RxnMolecule#AGENTS}
     */
    public static IAtomContainerSet side(IReaction r, int side) {
        return side == RxnMolecule.REACTANTS ? r.getReactants() : side == RxnMolecule.PRODUCTS ? r.getProducts() : r.getAgents();
    }

    /**
     * Rebuilds a reaction with the same side and component order. The reaction's dimension is the
     * highest among its components, so one 2D and one 0D component give 2.
     */
    public static RxnMolecule fromCdk(IReaction r) {
        RxnMolecule rxn = new RxnMolecule();
        int dim = 0;
        for (int side = 0; side < 3; side++) {
            for (IAtomContainer c : side(r, side).atomContainers()) {
                Molecule m = fromCdk(c);
                dim = Math.max(dim, m.getDim());
                rxn.addComponent(m, side);
            }
        }
        rxn.setDim(dim);
        copyProperties(r, rxn);
        return rxn;
    }

    /**
     * Copies the properties of the molecule that have a value to the CDK object.
     */
    private static void copyProperties(Molecule from, IChemObject to) {
        for (String key : from.properties().getKeys()) {
            if (from.getPropertyObject(key) != null) {
                to.setProperty(key, from.getPropertyObject(key));
            }
        }
    }

    /**
     * Copies the properties of the CDK object that have a String key outside "cdk:" and a value to the molecule.
     */
    private static void copyProperties(IChemObject from, Molecule to) {
        from.getProperties().forEach((k, v) -> {
            // Entries with keys that are not Strings are skipped as well.
            if (k instanceof String key && !key.startsWith("cdk:") && v != null) {
                to.setPropertyObject(key, v);
            }
        });
    }

    /**
     * Splits a container whose atoms carry reaction roles (as SMARTS reactions are read) into a
     * reaction with one component per connected part or component group.
     */
    static IReaction toReaction(IAtomContainer c) {
        int n = c.getAtomCount();
        // part is a union-find forest in which every atom starts as its own root.
        int[] part = new int[n];
        for (int i = 0; i < n; i++) {
            part[i] = i;
        }
        for (IBond b : c.bonds()) {
            int p = root(part, c.indexOf(b.getBegin()));
            int q = root(part, c.indexOf(b.getEnd()));
            // Joining under the smaller index keeps each root at the lowest atom index of its
            // part, so parts are later met in the order of their first atom.
            part[Math.max(p, q)] = Math.min(p, q);
        }
        // the atoms of a group, e.g. ([C:1]=[CH2:2].[C:3]=[CH2:4]), come one after another
        for (int i = 1; i < n; i++) {
            // Only neighbours in atom order are compared, so a group is joined through each
            // consecutive pair of atoms with equal group values.
            Object group = c.getAtom(i).getProperty(CDKConstants.REACTION_GROUP);
            if (group != null && group.equals(c.getAtom(i - 1).getProperty(CDKConstants.REACTION_GROUP))) {
                part[root(part, i)] = root(part, i - 1);
            }
        }
        IReaction r = BUILDER.newReaction();
        // The LinkedHashMap keeps parts in the order of their first atom, which is also the order
        // in which components are added to the reaction.
        Map<Integer, IAtomContainer> parts = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            IAtom a = c.getAtom(i);
            IAtomContainer p = parts.get(root(part, i));
            if (p == null) {
                p = c instanceof IQueryAtomContainer ? new QueryAtomContainer(BUILDER) : BUILDER.newAtomContainer();
                parts.put(root(part, i), p);
                // The first atom of a part sets both the group flag and the role; a part whose
                // first atom has no role becomes a reactant.
                if (a.getProperty(CDKConstants.REACTION_GROUP) != null) {
                    p.setProperty(COMPONENT_GROUP, true);
                }
                ReactionRole role = a.getProperty(CDKConstants.REACTION_ROLE);
                if (role == ReactionRole.Product) {
                    r.addProduct(p);
                } else if (role == ReactionRole.Agent) {
                    r.addAgent(p);
                } else {
                    r.addReactant(p);
                }
            }
            // The same atom object is added to the part, so the original bonds and stereo elements
            // can be added to the parts unchanged.
            p.addAtom(AtomRef.deref(a));
        }
        for (IBond b : c.bonds()) {
            // A bond goes to the part of its begin atom, which after the union above is also the
            // part of its end atom.
            parts.get(root(part, c.indexOf(b.getBegin()))).addBond(BondRef.deref(b));
        }
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            // A stereo element goes to the part of its focus atom, or of the begin atom when the
            // focus is a bond.
            IAtom a = se.getFocus() instanceof IBond b ? b.getBegin() : (IAtom) se.getFocus();
            parts.get(root(part, c.indexOf(a))).addStereoElement(se);
        }
        return r;
    }

    private static int root(int[] part, int i) {
        // Follows parent links up to the root without compressing the path.
        while (part[i] != i) {
            i = part[i];
        }
        return i;
    }

    /**
     * Adds explicit hydrogens to the molecule or makes them implicit.
     *
     * @param explicit true to add explicit hydrogens, false to make them implicit
     * @return a new molecule (reaction) with its hydrogens converted
     */
    public static Molecule convertHydrogens(Molecule mol, boolean explicit) {
        // Each component is converted on its own, and the reaction's properties and dimension are
        // copied, so the input reaction is left unchanged.
        if (mol instanceof RxnMolecule rxn) {
            RxnMolecule r = new RxnMolecule();
            for (int side = 0; side < 3; side++) {
                for (int i = 0; i < rxn.getComponentCount(side); i++) {
                    r.addComponent(convertHydrogens(rxn.getComponent(side, i), explicit), side);
                }
            }
            for (String key : rxn.properties().getKeys()) {
                r.setPropertyObject(key, rxn.getPropertyObject(key));
            }
            r.setDim(rxn.getDim());
            return r;
        }
        IAtomContainer c = toCdk(mol);
        if (explicit) {
            // The median bond length is measured before hydrogens are added, so new hydrogens are
            // placed at the length of the existing bonds; without bonds, or without 2D
            // coordinates, 1.5 is used.
            double length = mol.getDim() == 2 && c.getBondCount() > 0 ? GeometryUtil.getBondLengthMedian(c) : 1.5;
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
            if (mol.getDim() == 2) {
                // Positions for the new hydrogens are computed only for 2D input.
                new HydrogenPlacer().placeHydrogens2D(c, length);
                new StructureDiagramGenerator().generateWedges(c); // the wedges anew, with the placed hydrogens
            }
        } else {
            // suppressHydrogens returns a new container, so c is reassigned.
            c = AtomContainerManipulator.suppressHydrogens(c);
        }
        Molecule m = fromCdk(c);
        // fromCdk detects the dimension from the coordinates, which can differ from the input's,
        // so the input's dimension is restored.
        m.setDim(mol.getDim());
        return m;
    }

    /**
     * Aromatizes a container in place; aromatic bonds without order are kekulized first, so a
     * molecule gets one aromatic form whether it came aromatic or in a Kekule form.
     * @return the container
     * @throws CDKException when the aromatic bonds cannot be kekulized
     */
    public static IAtomContainer aromatize(IAtomContainer c) throws CDKException {
        // One bond without order is enough to kekulize the whole container, after which the loop
        // stops.
        for (IBond b : c.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET) {
                Kekulization.kekulize(c);
                break;
            }
        }
        // The shared model marks aromatic atoms and bonds, searching all cycles and falling back
        // to cycles of at most six atoms when the search for all cycles fails.
        AROMATICITY.apply(c);
        return c;
    }
}
