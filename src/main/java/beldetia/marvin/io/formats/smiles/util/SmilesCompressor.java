package beldetia.marvin.io.formats.smiles.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A SMILES compression scheme using simple prefix (Huffman) codes built from fixed character occurrence
 * frequencies. Separate code tables are used depending on the part of the SMILES being encoded.
 */
public final class SmilesCompressor {

    /**
     * A node of a Huffman tree.
     */
    private record Node(int totalWeight, byte code, Node left, Node right) implements Comparable<Node> {

        Node(byte code, int frequency) {
            this(frequency, code, null, null);
        }

        Node(Node left, Node right) {
            this(left.totalWeight + right.totalWeight, (byte)0, left, right);
        }

        @Override
        public int compareTo(Node o) {
            // Leaf weights are at most a few thousand, so the subtraction cannot overflow.
            return this.totalWeight - o.totalWeight;
        }

    }

    // Variable-length encoding: byte -> bit-coded value

    /**
     * Occurrence frequencies of different byte values, one table per mode:
     * 1 - the SMILES itself, before any space or tab
     * 2 - after a space or tab, outside parentheses
     * 3 - after a space or tab, inside parentheses
     */
    private static final int[][] probability1 = {
        {'C', 2278}, {'c', 2228}, {'(', 929}, {')', 929}, {'N', 507},
          {'O', 447}, {'=', 422}, {'1', 339}, {'2', 334}, {'3', 297},
          {'4', 171}, {' ', 169}, {'\t', 150}, {'n', 133}, {'[', 130},
          {']', 130}, {'l', 78}, {'+', 65}, {'-', 45}, {'\\', 23},
          {'/', 21}, {'@', 20}, {'H', 19}, {'F', 18}, {'B', 17},
          {'>', 16}};
    private static final int[][] probability2 = {
        {'|', 100}, {':', 100}, {',', 100}, {'r', 50}, {'a', 20},
          {'o', 20}, {'&', 20}, {'$', 20}, {';', 20}, {'w', 20} };
    private static final int[][] probability3 = {
        {'0', 100}, {'1', 100}, {'2', 100}, {'3', 100}, {'4', 100},
          {'5', 100}, {'6', 100}, {'7', 100}, {'8', 100}, {'9', 100},
          {'-', 100}, {'.', 100}, {',', 100}, {';', 100}, {')', 100 }};

    private static final int[][][] probability = { probability1, probability2, probability3 };

    /**
     * Huffman trees for the different models.
     */
    private static final Node[] root;

    /**
     * Assignment between byte values and their (bit-)coded values.
     */
    private static final byte[][][] codes;

    static {
        root = new Node[3];
        codes = new byte[3][256][];
        createTree(0);
        createTree(1);
        createTree(2);
    }

    private static void calculateCodes(Node node, byte[] prefix, byte newBit, int mode) {
        byte[] code = new byte[prefix.length + 1];
        System.arraycopy(prefix, 0, code, 0, prefix.length);
        code[code.length - 1] = newBit;

        if (node.left != null) {
            calculateCodes(node.left, code, (byte) 0, mode);
            calculateCodes(node.right, code, (byte) 1, mode);
        } else {
            codes[mode][node.code] = code;
        }
    }

    private static void createTree(int mode) {
        ArrayList<Node> trees = new ArrayList<>();
        // Covers bytes 30 to 126. Every one gets a leaf with weight at least 1, except 31 with
        // weight 0, so only TAB and 31 to 126 have codes; byte 30 itself does not.
        for (byte x = 30; x < 127; ++x) {
            byte code = (x == 30) ? 9 : x; // 30 stands in for TAB
            int frequency = (code == 31) ? 0 : 1; // 31 is unused and serves as end character, so least likely
            for (int y = 0; y < probability[mode].length; ++y) {
                int[] p = probability[mode][y];
                if (p[0] == code) {
                    frequency = p[1];
                    break;
                }
            }
            trees.add(new Node(code, frequency));
        }
        // Collections.sort is stable, so equal weights keep list order. Compress and decompress
        // share these trees, so changing a table or this order changes the codes and breaks
        // decoding of existing output.
        Collections.sort(trees);
        while (trees.size() > 1) {
            Node smallest = trees.get(0);
            Node small = trees.get(1);
            trees.remove(0); trees.remove(0);
            trees.add(new Node(smallest, small));
            Collections.sort(trees);
        }

        root[mode] = trees.get(0);
        // The root adds no bit of its own. With 97 leaves it always has both children.
        calculateCodes(root[mode].left, new byte[0], (byte)0, mode);
        calculateCodes(root[mode].right, new byte[0], (byte)1, mode);
    }

    /**
     * Compress a SMILES into a binary array.
     *
     * @param smiles the bytes of a SMILES string.
     * @return compressed binary data representing this string
     */
    public static byte[] compress(byte[] smiles) {
        int mode = 0;
        byte[] buffer = new byte[smiles.length * 14 + 8]; // one byte per bit: up to 14 bits per character plus padding
        int p = 0;
        for (byte ch : smiles) {
            // Negative (non-ASCII) bytes throw ArrayIndexOutOfBoundsException here rather than the
            // exception below.
            byte[] code = codes[mode][ch];
            if (code == null) {
                throw new IllegalArgumentException("Unexpected byte value for mode " + mode + ": " + ch);
            }
            System.arraycopy(code, 0, buffer, p, code.length);
            p += code.length;
            // The mode advances only after the character is written, as in decompress, so each
            // character is coded in the mode set by the ones before it.
            mode = updateMode(ch, mode);
           }

        // fill last byte; 31 is the end character
        int excess = 8 - (p % 8);
        if (excess == 8) {
            excess = 0;
        }
        byte[] dummy = codes[mode][31];
        int length = dummy.length;
        for (int x = 0; x < excess; ++x) {
            buffer[p++] = dummy[x % length];
        }

        // collect bits
        int resSize = p / 8;
        byte[] result = new byte[resSize];
        for (int x = 0; x < result.length; ++x) {
            byte sum = 0;
            for (int y = 0; y < 8; ++y) {
                if (x * 8 + y < p) {
                    // For y = 0 this adds 128, which wraps to -128 in the byte sum, but the bit
                    // pattern is still right: bits 10000001 give 0x81.
                    sum += buffer[x * 8 + y] * (1 << (7 - y));
                }
            }
            result[x] = sum;
        }
        return result;
    }

    /**
     * Compress a SMILES string into a binary array.
     *
     * @param smiles a SMILES string.
     * @return compressed binary data representing this string
     */
    public static byte[] compress(String smiles) {
        // Unmappable characters become '?', which every mode can encode.
        return compress(smiles.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Decompress a compressed SMILES.
     *
     * @param csmiles compressed SMILES
     * @return the bytes of the uncompressed SMILES string
     */
    public static byte[] decompress(byte[] csmiles) {
        int mode = 0;
        int max = csmiles.length * 8;
        byte[] buffer = new byte[csmiles.length * 4]; // estimate of the uncompressed size
        Node node = root[mode];
        int p = 0;

        for (int x = 0; x < max; ++x) {
            // read bits
            int b = csmiles[x / 8] & (1 << (7 - x % 8));
            if (b == 0) {
                node = node.left;
            } else {
                node = node.right;
            }

            if (node.left == null) {
                // leaf node
                byte code = node.code;
                // Reaching the end code means the rest is padding.
                if (code == 31) { break; };
                buffer[p++] = code;

                mode = updateMode(code, mode);
                node = root[mode];
            }
        }

        return Arrays.copyOf(buffer, p);
    }

    private static int updateMode(byte code, int mode) {
        // Space or tab enters mode 1 from any mode; nothing returns to mode 0.
        if (code == ' ' || code == '\t') {
            mode = 1;
        }
        if (code == '(' && mode == 1) {
            mode = 2;
        }
        // Parentheses do not nest: the first ')' in mode 2 goes back to mode 1.
        if (code == ')' && mode == 2) {
            mode = 1;
        }
        return mode;
    }

}
