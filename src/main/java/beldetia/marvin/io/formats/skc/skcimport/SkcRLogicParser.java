/*
 * Reads R-group logic from the 0x32 properties of a molecule node and passes each definition to
 * the Markush builder. parse walks every property and decodes each 0x32 payload with parseType.
 * For each definition, parseType records a range string and an if-then/rest-H setting under the
 * R-group index.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.formats.util.ConversionUtil;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses the R-logic data
 * @param <A> atom
 * @param <B> bond
 */
public class SkcRLogicParser<A, B> {

    private final MarkushStructureBuilder<A, B> builder;
    private final SkcTreeNode node;

    /**
     * Creates a new parser object with parameters
     * @param node molecule root
     * @param builder Markush structure builder
     */
    public SkcRLogicParser(SkcTreeNode node, MarkushStructureBuilder<A, B> builder) {
        this.node = node;
        this.builder = builder;
    }

    /**
     * Initiates parsing
     */
    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == 0x32) {
                parseType(entry.getValue());

            }
        }
    }

    /**
     * The payload is one count byte, then per definition an index byte, a length byte L, L range
     * bytes, a rest-H byte and an if-then byte, so each definition takes 4 + L bytes. For example,
     * count 1, index 2, length 3, three range bytes, then 1 and 0 give R2 with rest-H true and
     * if-then 0.
     */
    private void parseType(byte[] values) {

        int byteCount = 0;
        byteCount += 1;
        int numOfRDefinitions = ConversionUtil.joinToInt(values, 0, byteCount);

        for (int i = 0; i < numOfRDefinitions; i++) {
            // The first argument passes the old offset before byteCount++ takes effect, and the
            // second argument sees the incremented value, so each call spans exactly one byte.
            int rGroupIndx = ConversionUtil.joinToInt(values, byteCount++, byteCount);
            int lengthOfRange = ConversionUtil.joinToInt(values, byteCount++, byteCount);
            // The copy starts one byte back, so readString receives the length byte followed by
            // the L range bytes.
            String range = SkcParserUtil.readString(Arrays.copyOfRange(values, byteCount - 1, byteCount + lengthOfRange));
            byteCount += lengthOfRange;
            // Only the exact value 1 means true.
            boolean restH = values[byteCount++] == 1;
            int ifThen = values[byteCount++] & 0xff;
            builder.setRLogicRange(rGroupIndx, range);
            builder.setRLogic(rGroupIndx, ifThen, restH);
        }
    }

}
