/*
 * Turns a byte stream of tagged records into a tree of SkcTreeNode objects. Each record is a
 * property code, a two-byte size and a payload. A header record creates the root, object records
 * create child nodes, and segment start and end records move a parent stack down and up. Any other
 * record becomes a property of the most recently created node. Records before the header are read
 * and dropped, and reaching the end of the stream ends parsing without an error.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.TRACE;
import static java.lang.System.getLogger;

public final class SkcParser {

    /**
     * Record codes that have structural meaning after the header: an object record creates a node,
     * and segment start and end records change which node receives new objects.
     */
    public static final int SKC_OBJECT = 0x03;
    public static final int SKC_SEGMENT_START = 0x13;
    public static final int SKC_SEGMENT_END = 0x14;
    public static final System.Logger LOGGER = getLogger(SkcParser.class.getName());

    private SkcParser() {

    }

    /**
     * Reads a little-endian 16-bit size whose value counts the two size bytes themselves, so the
     * result is the payload length; bytes 0x0A 0x00 give 10 - 2 = 8. The result ranges from -2 to
     * 65533.
     */
    private static int readSizeInfo(DataInputStream dis) throws IOException {
        int byte1 = dis.readUnsignedByte();
        int byte2 = dis.readUnsignedByte();
        return ((byte2 << 8) | byte1) - 2;
    }

    /**
     * Reads exactly length bytes, throwing EOFException if the stream ends early, and widens each
     * byte to the range 0..255.
     */
    private static int[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] buff = new byte[length];

        dis.readFully(buff, 0, length);

        int[] ret = new int[length];

        for (int i = 0; i < length; i++) {
            ret[i] = buff[i] & 0xFF;
        }

        return ret;
    }

    /**
     * Reads the data stream
     * @param dis stream
     * @return returns the root node
     * @throws IOException if reading the stream fails
     */
    public static SkcTreeNode read(DataInputStream dis) throws IOException {
        LOGGER.log(DEBUG, "Start parsing data stream.");
        // Stays null when no header record is seen, and that null is then what read returns.
        SkcTreeNode root = null;
        // last is the most recent object node (or root), which a segment start turns into the new
        // parent; current is the node that receives plain properties.
        SkcTreeNode last = null;
        boolean headerFound = false;
        boolean configAtBeginning = false;
        Stack<SkcTreeNode> parentStack = new Stack<>();
        try {
            SkcTreeNode current = new SkcTreeNode();
            int propertyCode = dis.readUnsignedByte();
            // readUnsignedByte never returns a negative value, so only a zero code stops the loop
            // here.
            while (propertyCode > 0) {
                if (propertyCode == 1) {
                    headerFound = true;
                    root = new SkcTreeNode(propertyCode);
                    root.setType(1);
                    LOGGER.log(TRACE, "Reading header");
                    int size = readSizeInfo(dis);
                    if (LOGGER.isLoggable(DEBUG)) {
                        LOGGER.log(DEBUG, "Reading " + size + " bytes.");
                    }
                    // The header payload is read only to skip past it.
                    readBytes(dis, size);

                    // Root sits at the bottom of the stack, so objects read before any segment
                    // start become its children.
                    parentStack.push(root);
                    last = root;
                    current = root;
                } else {

                    // Extended code: 255 followed by a byte n gives the code 255 + n, in the range
                    // 255 to 510.
                    if (propertyCode == 255) {
                        propertyCode += dis.readUnsignedByte();
                    }
                    int size = readSizeInfo(dis);
                    if (LOGGER.isLoggable(DEBUG)) {
                        LOGGER.log(DEBUG, "Reading " + size + " bytes.");
                    }
                    // A declared size below 2 gives a negative payload length, which is clamped to
                    // an empty payload.
                    if (size < 0) {
                        size = 0;
                    }
                    byte[] dump = new byte[size];
                    dis.readFully(dump);
                    // a single-byte property 24 holds a count followed by count * 2 more bytes
                    if (propertyCode == 24 && size == 1) {
                        int atomCount = dump[0] & 0xFF;

                        // Example: size 1 with byte 3 reads 6 more bytes, giving a 7-byte payload
                        // whose first byte is still the count.
                        dump = new byte[atomCount * 2 + 1];
                        dump[0] = (byte) atomCount;
                        dis.readFully(dump, 1, atomCount * 2);
                    }
                    // Records before the header only set this flag, and their payloads are
                    // discarded.
                    if (!headerFound) {
                        configAtBeginning = true;
                    } else {
                        if (propertyCode == SKC_SEGMENT_START) {
                            LOGGER.log(TRACE, "Segment start.");
                            // Objects created after this become children of the last created
                            // object until the matching segment end.
                            parentStack.push(last);
                        } else if (propertyCode == SKC_SEGMENT_END) {
                            LOGGER.log(TRACE, "Segment end.");
                            SkcTreeNode top = parentStack.pop();
                            // Root is pushed back so the stack never empties and a later object
                            // still finds a parent; an unmatched segment end therefore leaves root
                            // as the parent.
                            if (top == root) {
                                parentStack.push(top);
                            }
                        } else if (propertyCode == SKC_OBJECT) {
                            current = new SkcTreeNode();
                            // The node type is the first payload byte, taken as a signed value.
                            current.setType(dump[0]);

                            if (LOGGER.isLoggable(TRACE)) {
                                LOGGER.log(TRACE, "Reading object with type" + dump[0]);
                            }
                            SkcTreeNode parent = parentStack.peek();

                            parent.addChild(current);
                            last = current;
                        } else {

                            // The property attaches to the latest object node, or to root when no
                            // object has been read since the header.
                            current.addProperty(propertyCode, dump);

                        }
                    }
                }
                propertyCode = dis.readUnsignedByte();
            }

        } catch (EOFException e) {
            // end of stream ends parsing
        }
        if (configAtBeginning){
            LOGGER.log(DEBUG, "Configuration data found at begin at the beginning. Skipped.");
        }
        
        LOGGER.log(DEBUG, "Data stream parsing finished.");
        return root;
    }
}
