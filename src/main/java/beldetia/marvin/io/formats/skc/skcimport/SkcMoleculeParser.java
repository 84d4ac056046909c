/*
 * Reads one molecule node of an SKC tree into a molecule builder and returns a map from child
 * index to the structure atoms made for that child. readMol first runs the SkcParserUtil marking
 * passes over the node. It then reads atoms, abbreviations, bonds, multicenters, nested
 * sub-molecules, S-groups, data S-groups, R-group attachment points and R-atom ligand order, in
 * that order. Every per-object map is keyed by the object's position among the node's children,
 * and the bond, S-group and attachment steps use those keys to find atoms. Nested molecule nodes
 * are read recursively into the same builder.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.TRACE;

import beldetia.common.util.ArrayTools;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.formats.util.ConversionUtil;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class SkcMoleculeParser<A, B> {
    
    private static final System.Logger LOGGER = System.getLogger(SkcMoleculeParser.class.getName());

    private final MoleculeBuilder<A, B> molBuilder;
    private final StructureBuilderFactory<A, B> factory;
    private final SkcTreeNode mol;

    public SkcMoleculeParser(SkcTreeNode node, MoleculeBuilder<A, B> builder, StructureBuilderFactory<A, B> structFactory) {
        mol = node;
        molBuilder = builder;
        factory = structFactory;
        if (LOGGER.isLoggable(DEBUG))
        {LOGGER.log(DEBUG, "SkcMoleculeParser created with object "+node);}
    }

    /**
     * The marking passes change the tree before anything is read, so the filters in the readers
     * below see the marks they set. The order of the reads matters because bonds need both the
     * atom and the abbreviation maps, and later steps need the merged atom map.
     */
    private Map<Integer, Collection<A>> readMol(SkcTreeNode currentMol, MoleculeBuilder<A, B> builder) throws MolFormatException {                
        LOGGER.log(DEBUG, "Molecule reading started.");
        
        SkcParserUtil.markSimpleMultiCenters(currentMol);
        LOGGER.log(DEBUG, "Simple multicenters marked.");

        SkcParserUtil.markLinkNodes(currentMol);
        LOGGER.log(DEBUG, "Link nodes marked.");

        SkcParserUtil.markAttachedDataForSgroups(currentMol);
        LOGGER.log(DEBUG, "DataSgroups marked.");

        SkcParserUtil.markEnchancedStereo(currentMol);
        LOGGER.log(DEBUG, "Enhanced stereo marked on atoms.");
        
        SkcParserUtil.markLeavingGroups(currentMol);
        LOGGER.log(DEBUG, "Leaving groups marked.");
        
       
        Map<Integer, A> atoms = readAtoms(currentMol, builder);
        LOGGER.log(DEBUG, "Atoms read.");
        
        Map<Integer, A> abbrevs = readAbbreviations(currentMol, builder);
        LOGGER.log(DEBUG, "Abbreviations read.");
        
        // Bonds are looked up in the separate atom and abbreviation maps, because the two maps are
        // merged only later.
        Map<Integer, B> bonds = readBonds(currentMol, atoms, abbrevs, builder);
        LOGGER.log(DEBUG, "Bonds read.");
                        
        // Runs after the bonds, with the same atom and abbreviation maps.
        readSimpleMultiCenter(currentMol, builder, atoms, abbrevs);
                        
        // Each nested molecule is read recursively before S-groups, so that S-groups can refer to
        // a whole sub-molecule by its child index.
        Map<Integer, Collection<A>> mols = readSubMolecules(currentMol, builder);
        LOGGER.log(DEBUG, "Submolecules read.");
         
        // From here on the atom map also holds the abbreviation atoms. Simple atoms are read only
        // from childless nodes and abbreviations only from nodes with children, so the two sets of
        // keys do not collide.
        atoms.putAll(abbrevs);
	
        readSgroups(currentMol, atoms, bonds, mols, builder);
        LOGGER.log(DEBUG, "Sgroups read.");

        readDataSgroups(currentMol, atoms, builder);
        LOGGER.log(DEBUG, "DataSgroups read.");
        
        parseRgroupAttachmentPoints(currentMol, atoms);
        LOGGER.log(DEBUG, "R-group attachment points are parsed");
        
        fixRAtoms(currentMol, atoms);
        LOGGER.log(DEBUG, "R-atoms ligand order is arranged");

        // Every single atom becomes a one-element set so that it fits the same value type as the
        // sub-molecule sets. Sub-molecule keys come from type 0x0c or 0xa children and atom keys
        // from type 0x21 children, so putAll adds entries without replacing any.
        Map<Integer, Collection<A>> result = transform(atoms);
        LOGGER.log(DEBUG, "The atom coordinates have been transformed");
        
        result.putAll(mols);

        LOGGER.log(DEBUG, "Molecule reading finished.");
        return result;
        
    }

    /**
     * Calls the builder only when at least one order was found. If every order slot holds exactly
     * one atom, the stored orders are kept. Otherwise all atoms are numbered again from 1 in slot
     * order. Example: atom a has order 3 and atom b has order 1, which gives slots 1:[b,a] and
     * 2:[a]. Slot 1 holds two atoms, so b becomes 1, a becomes 2 and a becomes 3.
     */
    private void parseRgroupAttachmentPoints(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        List<A>[] indicesAndOrders = collectRelatedAttachInfos(currentMol, atoms);
        boolean needsRearranging = false;
        int maxAttachmentPointOrder = indicesAndOrders.length - 1;
        if (maxAttachmentPointOrder > 0) {
            // check whether every order has only one related attachment point atom
            for (int order = 1; order <= maxAttachmentPointOrder; order++) {
                List<A> element = indicesAndOrders[order];
                if (element == null || element.size() != 1) {
                    needsRearranging = true;
                    break;
                }
            }
            // Two or more atoms are related to the same order. So a new order system is needed.
            if (needsRearranging) {
                int order = 1;
                for (int i = 1; i <= maxAttachmentPointOrder; i++) {
                    for (int j = 0; j < indicesAndOrders[i].size(); j++) {
                        A atom = indicesAndOrders[i].get(j);
                        molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
                        order++;
                    }
                }
            } else {
                // there is no need for a new order system in attachment points
                for (int order = 1; order <= maxAttachmentPointOrder; order++) {
                    A atom = indicesAndOrders[order].get(0);
                    molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
                }
            }
        }
    }

    /**
     * Groups type 0x21 children that carry property 0x35 by the integer value stored there, and
     * ignores values of 0 or less. The TreeMap keeps the orders ascending, and its lists fill
     * array slots 1 to n with slot 0 left empty. Gaps disappear, so orders 1 and 4 end up in slots
     * 1 and 2.
     */
    private List<A>[] collectRelatedAttachInfos(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        Map<Integer, List<A>> atomsByOrder = new TreeMap<Integer, List<A>>();
        int objectCount = 0;
        for (int i = 0; i < currentMol.getChildCount(); i++, objectCount++) {
            SkcTreeNode child = currentMol.getChild(i);
            if (child.getType() == 0x21 && child.hasProperty(0x35)) {
                byte[] values = child.getProperty(0x35);
                int order = ConversionUtil.joinToInt(values);
                // A value of 3 adds the same atom to both order 1 and order 2.
                if (order == 3) {
                    atomsByOrder.computeIfAbsent(1, k -> new ArrayList<A>()).add(atoms.get(objectCount));
                    atomsByOrder.computeIfAbsent(2, k -> new ArrayList<A>()).add(atoms.get(objectCount));
                } else if (order > 0) {
                    atomsByOrder.computeIfAbsent(order, k -> new ArrayList<A>()).add(atoms.get(objectCount));
                }
            }
        }
        List<A>[] result = ArrayTools.createArrayOfLists(atomsByOrder.size() + 1);
        result[0] = new ArrayList<A>();
        int index = 1;
        for (List<A> related : atomsByOrder.values()) {
            result[index++] = related;
        }
        return result;
    }

    /**
     * Type 0x21 children are looked up in the atom map by their child index, which is the key the
     * atom was stored under.
     */
    private void fixRAtoms(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        // This runs after the merge, so the child index can also find an abbreviation atom.
        for (int i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode node = currentMol.getChild(i);
            if (node.getType() == 0x21) {
                if (node.hasProperty(0x17)) {
                    byte[] atNoBytes = node.getProperty(0x17);
                    // Only the first two bytes of property 0x17 are joined into the number that is
                    // compared.
                    int atNo = ConversionUtil.joinToInt(new byte[] { atNoBytes[0], atNoBytes[1]});
                    if (atNo == 275) { // R element
                        arrangeLigands(node, atoms.get(i), currentMol, atoms);
                    }
                }
            }
        }
    }

    /**
     * Acts only when property 0x3C starts with 2. Bytes 1–2 and 3–4 are then two child indices of
     * bond nodes. The atom at the other end of each bond becomes ligand 1 and ligand 2, and the
     * presence of property 0x102 swaps the two.
     */
    private void arrangeLigands(SkcTreeNode atomNode, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
        byte[] data = atomNode.getProperty(0x3C);
        if (data != null && data[0] == 2) {
            int bond1 = ConversionUtil.joinToInt(new byte[] { data[1], data[2]});
            int bond2 = ConversionUtil.joinToInt(new byte[] { data[3], data[4]});
            A ligand1 = getOtherAtom(bond1, atom, currentMol, atoms);
            A ligand2 = getOtherAtom(bond2, atom, currentMol, atoms);
            if (atomNode.hasProperty(0x102)) { // reverse ligand order
                molBuilder.setLigandOrder(atom, 1, ligand2);
                molBuilder.setLigandOrder(atom, 2, ligand1);
            } else {
                molBuilder.setLigandOrder(atom, 1, ligand1);
                molBuilder.setLigandOrder(atom, 2, ligand2);
            }
        }
    }

    /**
     * Walks the children until it reaches the given index. That child must be a type 0x20 node,
     * whose property 0x27 holds two 2-byte atom child indices. Whichever end is not the given atom
     * is returned.
     */
    private A getOtherAtom(int bondIndex, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
        int currentChild = 0;
        for (SkcTreeNode node : currentMol.getChildren()) {
            if (bondIndex == currentChild && node.getType() == 0x20) {
                byte[] headAtomByte = node.getProperty(0x27);
                int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
                int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
                return atoms.get(headAtom1).equals(atom) ? atoms.get(headAtom2) : atoms.get(headAtom1);
            }
            currentChild++;
        }
        // This is reached when no child at that index is a type 0x20 node, including an index
        // beyond the child count.
        throw new IllegalStateException("The sketch file is inconsistent");
    }

    /**
     * A parser is created for every child. The index passed to it simply counts from 0, so it
     * always matches i, and the node passed is the molecule itself, not the child.
     */
    private void readSimpleMultiCenter(SkcTreeNode currentMol, MoleculeBuilder<A, B> builder, Map<Integer, A> atoms, Map<Integer, A> abbrevs) {
        List<SkcTreeNode> children = currentMol.getChildren();
        int index = 0;
        for (int i = 0; i < children.size(); i++) {
            SkcSimpleMultiCenterParser<A, B> parser = new SkcSimpleMultiCenterParser<A, B>(currentMol, builder, index, atoms, abbrevs);
            parser.parse();
            index++;
        }
    }

    private void readDataSgroups(SkcTreeNode currentMol, Map<Integer, A> atoms, MoleculeBuilder<A, B> builder) {
        List<SkcTreeNode> children = currentMol.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode dataSgroup = children.get(i);
            // Type 0x23 children carrying property 0x232f are left out. The parser gets the merged
            // atom map, so data can attach to abbreviations.
            if (dataSgroup.getType() == 0x23 && !dataSgroup.hasProperty(0x232f)) {
                SkcAttachedDataParser<A, B> parser = new SkcAttachedDataParser<A, B>(builder, atoms, dataSgroup);
                parser.parse();
            }
        }
    }	

    private Map<Integer, Collection<A>> transform(Map<Integer, A> atomMap) {
        Map<Integer,Collection<A>> result = new HashMap<Integer, Collection<A>>();
        for (Entry<Integer, A> entry : atomMap.entrySet()) {
            Set<A> value = new HashSet<A>();
            value.add(entry.getValue());
            result.put(entry.getKey(),value );
        }
        return  result;
    }

    private Map<Integer, A> readAbbreviations(SkcTreeNode mol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, A> result = new HashMap<Integer, A>();

        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atom = children.get(i);
            // A type 0x21 node with children counts as an abbreviation unless it is marked with
            // 0x2328 or 0x2336. readAtoms takes only the childless ones.
            boolean isItAbbrev = !atom.hasProperty(0x2328) && atom.getType() == 0x21 &&
                    atom.getChildCount() != 0  && !atom.hasProperty(0x2336);
            if (isItAbbrev) {
                SkcSuperAtomParser<A, B> abbrevAtomParser = new SkcSuperAtomParser<A, B>(atom, builder, factory, i);
                A abbreviation = abbrevAtomParser.parse();
                // A null result from the super-atom parser is dropped, so that child index has no
                // entry in the map.
                if (abbreviation != null) {
                    result.put(i, abbreviation);
                }
                if (LOGGER.isLoggable(TRACE))
                {LOGGER.log(TRACE, i +"th abbreviation parsed.");}
            }
        }
        return result;
    }

    private void readSgroups(SkcTreeNode mol, Map<Integer, A> atoms, Map<Integer, B> bonds, Map<Integer, Collection<A>> mols, MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();

        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode sgroup = children.get(i);

            // Besides having type 0x22, an S-group is read only when it lacks properties 0x3d and
            // 0x2336 and when the integer in property 0x36 is accepted by Constants.SgroupTypes.
            if (sgroup.getType() == 0x22 && !sgroup.hasProperty(0x3d) && !sgroup.hasProperty(0x2336)) {
                byte[] prop = sgroup.getProperty(0x36);
                int type = ConversionUtil.joinToInt(prop);
                if (Constants.SgroupTypes.isValidSgroupType(type)) {
                    SkcSgroupParser<A, B> sgparser = new SkcSgroupParser<A, B>(sgroup, builder, atoms, bonds, mols);
                    sgparser.parse();
                }
            }
        }
    }

    private Map<Integer, Collection<A>> readSubMolecules(SkcTreeNode mol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, Collection<A>> result = new HashMap<Integer, Collection<A>>();

        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode smol = children.get(i);
            // All atoms of the nested molecule, including those of its own sub-molecules, are
            // flattened into one set stored under this child index.
            if ((smol.getType() == 0x0c) || (smol.getType() == 0xa)) {
                Map<Integer, Collection<A>> mols = readMol(smol, builder);
                Set<A> resultSet = new HashSet<A>();
                for (Entry<Integer, Collection<A>> entry : mols.entrySet()) {
                    resultSet.addAll(entry.getValue());
                }
                result.put(i, resultSet);
            }
        }
        return result;
    }	

    private Map<Integer, B> readBonds(SkcTreeNode mol, Map<Integer, A> atoms, Map<Integer, A> abbrevs, MoleculeBuilder<A, B> builder) {

            List<SkcTreeNode> children = mol.getChildren();
            Map<Integer, B> result = new HashMap<Integer, B>();

            for (int i = 0; i < children.size(); i++) {
                    SkcTreeNode bond = children.get(i);
                    // Bond nodes marked with 0x2328 are skipped.
                    if (bond.getType() == 0x20 && !bond.hasProperty(0x2328)) {
                        SkcBondParser<A, B> bondParser = new SkcBondParser<A, B>(bond, builder, atoms, abbrevs);
                        try {
                                B parsedBond = bondParser.parse();
                                result.put(i, parsedBond);
                        } catch (Exception e) {
                            LOGGER.log(TRACE, "THROW", e);
                        }
                        if (LOGGER.isLoggable(TRACE))
                        {LOGGER.log(TRACE, i +"th bond parsed.");}
                    }
            }
            return result;
    }

    private Map<Integer, A> readAtoms(SkcTreeNode mol, MoleculeBuilder<A, B> builder) {
            List<SkcTreeNode> children = mol.getChildren();
            Map<Integer, A> result = new HashMap<Integer, A>();

            for (int i = 0; i < children.size(); i++) {
                    SkcTreeNode atom = children.get(i);
                    // Only childless type 0x21 nodes without the 0x2328 and 0x2336 marks become
                    // plain atoms, stored under their child index.
                    if (atom.getType() == 0x21 && atom.getChildCount() == 0  && !atom.hasProperty(0x2328)
                            && !atom.hasProperty(0x2336)) {
                        SkcAtomParser<A, B> atomParser = new SkcAtomParser<A, B>(atom, builder);
                        result.put(i, atomParser.parse());
                        if (LOGGER.isLoggable(TRACE))
                        {LOGGER.log(TRACE, i +"th atom parsed.");}
                    }
            }
            return result;
    }

    /**
     * Entry point: reads the node given to the constructor into the builder given to the
     * constructor and returns the child-index map built by readMol.
     */
    public Map<Integer, Collection<A>> parse() throws MolFormatException {
            return readMol(mol, molBuilder);
    }

}
