/*
 * Splits a reaction tree into component molecules and records its reaction arrow. parse first
 * finds the arrow, which also adds it as a graphical object or sets the reaction type on the
 * builder. It then gives each type-12 child of the root a component type by comparing that child's
 * atom centre with the arrow end points. Each child is then parsed through SkcMoleculeParser into
 * a builder obtained from the reaction builder. Arrow points and atom coordinates both have y
 * negated, so the comparison happens in one frame.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.formats.MolFormatException;
import beldetia.formats.util.ConversionUtil;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.RxnMoleculeUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses molecules from reaction
 * @param <A> atom
 * @param <B> bond
 */
public class SkcReactionMoleculeParser<A, B> {

    private final ReactionBuilder<A, B> reactionBuilder;
    private final SkcTreeNode root;
    private final StructureBuilderFactory<A,B> factory;

    /**
     * Creates a new parser with parameters
     * @param root root node
     * @param factory molecule builder factory
     * @param reactionBuilder reaction builder
     */
    public SkcReactionMoleculeParser(SkcTreeNode root, StructureBuilderFactory<A,B> factory, ReactionBuilder<A, B> reactionBuilder) {
        this.reactionBuilder = reactionBuilder;
        this.factory = factory;
        this.root = root;
    }
    /**
     * Initiates parsing of the the reaction molecules.
     * The reaction arrow should be parsed before the molecules. As its position
     * is needed to determine component type
     * @throws MolFormatException if a component molecule cannot be parsed
     */
    public void parse() throws MolFormatException {

        // The arrow must be handled first because its end points decide each component type; the
        // array is empty when no arrow exists.
        DPoint3[] arrowCoords = findAndParseArrow();

        for (SkcTreeNode node : root.getChildren()) {
            // Molecules whose property 59 starts with 2 are skipped and never become components.
            if (node.getType() == 12 && !(node.hasProperty(59) && node.getProperty(59)[0] == 2)) {
                ReactionBuilder.ComponentType type = getComponentType(node, arrowCoords);
                MoleculeBuilder<A, B> componentBuilder = reactionBuilder.createComponentBuilder(type);
                SkcMoleculeParser<A, B> componentParser = new SkcMoleculeParser<>(node, componentBuilder, factory);
                componentParser.parse();
                // construct is called only after parse has filled the component builder.
                componentBuilder.construct();
            }
        }
    }

    /**
     * Searches the root's children in order, and also one level into type-12 children; the first
     * type-14 node found wins.
     */
    private DPoint3[] findAndParseArrow() {
        DPoint3[] result = new DPoint3[0];
        outer:
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == 14) {
                result = parseArrow(node);
                break;
            } else if (node.getType() == 12) {
                for (SkcTreeNode child : node.getChildren()) {
                    if (child.getType() == 14) {
                        result = parseArrow(child);
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Property 220 gives the arrow type as a signed byte, 13 gives the two end points, and 56
     * gives the direction, which stays 1 when the property is missing or empty.
     */
    private DPoint3[] parseArrow(SkcTreeNode node) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        DPoint3[] position = new DPoint3[2];
        int direction = 1;
        int type = 0;
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();

            switch (entry.getKey()) {
                case 220:
                    type = entry.getValue()[0];
                    break;
                case 13:
                    position = parseCoordinates(entry.getValue());
                    break;
                case 56:
                    byte[] bytes = entry.getValue();
                    if (bytes.length > 0) {
                        direction = bytes[0];
                    }
                    break;

            }
        }



        // The end points are normalized before both the graphical output and the returned
        // coordinates use them.
        fixArrowEndPoints(position, direction);

        if (reactionBuilder instanceof GraphicalReactionBuilder) {
            GraphicalReactionBuilder b = ((GraphicalReactionBuilder) reactionBuilder);
            GraphicalObjectBuilder arrowBuilder = b.createGraphicalBuilder();
            DPoint3[] scaledPosition = new DPoint3[2];
            // y is negated again, so the graphical builder receives y as stored in the file, while
            // the returned points keep the flipped y used for component typing.
            scaledPosition[0] = SkcParserUtil.scale(position[0].x, -position[0].y, position[0].z);
            scaledPosition[1] = SkcParserUtil.scale(position[1].x, -position[1].y, position[1].z);
            arrowBuilder.setPolylinePoints(scaledPosition);
            arrowBuilder.setReactionArrowType(getArrowType(type, direction));
            arrowBuilder.add();
        } else {
            // valueOf throws IllegalArgumentException when ReactionType has no constant with the
            // arrow type's name.
            reactionBuilder.setReactionType(getReactionType(getArrowType(type, direction)));
        }

        return position;
    }

    private ReactionBuilder.ComponentType getComponentType(SkcTreeNode node, DPoint3[] arrowCoords) {
        // calcCenter returns coordinate sums, not an average.
        DPoint3 molCenter = calcCenter(node);
        // z holds the number of summed atom coordinates
        molCenter.x /= molCenter.z;
        molCenter.y /= molCenter.z;
        molCenter.z = 0;
        return RxnMoleculeUtil.determineType(molCenter, arrowCoords);
    }

    /**
     * Sums atom coordinates under node recursively, descending into type-12 and type-33 children.
     * Each property 22 of a type-33 child is one atom position. The node's own atom count is added
     * to z at the end so the caller can divide by it.
     */
    private DPoint3 calcCenter(SkcTreeNode node) {
        DPoint3 molCenter = new DPoint3(0, 0, 0);
        int atomCount = 0;
        for (SkcTreeNode atom : node.getChildren()) {
            if (atom.getType() == 12) {
                DPoint3 subMolCenter = calcCenter(atom);

                molCenter.add(subMolCenter);


            } else  if (atom.getType() == 33) {
                DPoint3 subMolCenter = calcCenter(atom);
                molCenter.add(subMolCenter);

                Iterator<Map.Entry<Integer, byte[]>> propertyIterator = atom.getPropertyIterator();
                while (propertyIterator.hasNext()) {
                    Map.Entry<Integer, byte[]> entry = propertyIterator.next();
                    if (entry.getKey() == 22) {
                        DPoint3 atomCoords = parseAtomCoordinates(entry.getValue());
                        molCenter.add(atomCoords);

                        atomCount++;
                    }
                }


            }
        }
        molCenter.z += atomCount;

        return molCenter;
    }

    /**
     * Reads the payload as two 4-byte float bit patterns at offsets 0 and 4; y is negated to match
     * the arrow points.
     */
    private DPoint3 parseAtomCoordinates(byte[] values) {
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, 4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 4, 8));
        return new DPoint3(xCoord, -yCoord, 0);
    }

    /**
     * Direction 2 always reverses the points. Directions 3 to 5 order them so the first point has
     * the smaller x, or, when the x values are equal, the larger y; for example, (5,0),(1,0) with
     * direction 4 becomes (1,0),(5,0). The array is swapped in place, and other directions leave
     * it untouched.
     */
    private void fixArrowEndPoints(DPoint3[] arrowEndPoints, int direction) {
        switch (direction) {
            case 2:
                SkcParserUtil.swapPoints(arrowEndPoints);
                break;
            case 3:
            case 4:
            case 5:
                if (arrowEndPoints[0].x > arrowEndPoints[1].x) {
                    SkcParserUtil.swapPoints(arrowEndPoints);
                } else if (arrowEndPoints[0].x == arrowEndPoints[1].x) {
                    if (arrowEndPoints[0].y < arrowEndPoints[1].y) {
                        SkcParserUtil.swapPoints(arrowEndPoints);
                    }
                }
                break;

        }
    }

    /**
     * The payload holds four 2-byte values at offsets 0, 2, 4 and 6: x1, y1, x2 and y2.
     */
    private DPoint3[] parseCoordinates(byte[] values) {
        double x1Coord = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 0, 2));
        double y1Coord = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 2, 4));
        double x2Coord = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 4, 6));
        double y2Coord = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 6, 8));

        DPoint3[] arrowEndPoints = new DPoint3[2];
        arrowEndPoints[0] = new DPoint3(x1Coord, -y1Coord, 0);
        arrowEndPoints[1] = new DPoint3(x2Coord, -y2Coord, 0);
        return arrowEndPoints;

    }

    private ReactionBuilder.ReactionType getReactionType(GraphicalObjectBuilder.ReactionArrowType arrowType) {
        return ReactionBuilder.ReactionType.valueOf(arrowType.name());
    }

    /**
     * Type -1 comes from a 0xFF byte read as signed. Direction 3 turns types -1, 0 and 3 into
     * RESONANCE, so type 0 with direction 3 gives RESONANCE. Type 3 with any other direction gives
     * RETROSYNTHETIC, and unlisted types give DEFAULT.
     */
    private GraphicalObjectBuilder.ReactionArrowType getArrowType(int type, int direction) {
        GraphicalObjectBuilder.ReactionArrowType result;
        switch (type) {
            case 2:
                result = GraphicalObjectBuilder.ReactionArrowType.RETROSYNTHETIC;
                break;
            case -1:
            case 0:
                result = GraphicalObjectBuilder.ReactionArrowType.DEFAULT;
                if (direction == 3) {
                    result = GraphicalObjectBuilder.ReactionArrowType.RESONANCE;
                }
                break;
            case 3:
                if (direction == 3) {
                    result = GraphicalObjectBuilder.ReactionArrowType.RESONANCE;
                } else {
                    result = GraphicalObjectBuilder.ReactionArrowType.RETROSYNTHETIC;
                }
                break;
            case 4:
                result = GraphicalObjectBuilder.ReactionArrowType.EQUILIBRIUM;
                break;
            default:
                result = GraphicalObjectBuilder.ReactionArrowType.DEFAULT;
        }
        return result;
    }
}
