/*
 * Extracts molecule source stored in a PNG zTXt chunk whose keyword is "molSource".
 * readSourceFromImage finds the first "zTXt" chunk type, reads the 4-byte big-endian length stored
 * just before it, and copies that many data bytes. With the expected keyword, it drops the
 * keyword, the null separator and the compression method byte, then inflates the rest with zlib;
 * other chunk data is returned as it was read. It returns null when no complete chunk is found.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngImport extends ImageImportModule {

    @Override
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        byte[] data = getStreamData(stream);
        ByteVector vec = new ByteVector();
        int i = 0;

        for (i = 0; i < data.length - 4 && (data[i] != 'z' ||
                data[i + 1] != 'T' || data[i + 2] != 'X' || data[i + 3] != 't'); i++);

        // i > 3 guarantees the four length bytes before the chunk type exist; for example, a type
        // found at i = 37 takes its length from bytes 33 to 36.
        if (i < data.length - 4 && i > 3) {
            int length = ((data[i - 4] & 255) << 24) | ((data[i - 3] & 255) << 16) |
                    ((data[i - 2] & 255) << 8) | (data[i - 1] & 255);

            // The data starts at i + 4, right after the type, so the whole declared length must
            // lie within the array.
            if (data.length > length + i + 4) {
                vec.addElements(data, i + 4, length);
                byte[] source = vec.toArray();

                if (new String(source).startsWith("molSource")) {
                    for (int k = 0; k < "molSource".length(); k++) {
                        vec.remove(0);
                    }

                    // These two removals drop the null separator after the keyword and the
                    // compression method byte, leaving only the zlib stream.
                    vec.remove(0);
                    vec.remove(0);
                    source = vec.toArray();
                    vec.clear();

                    // Inflater(false) expects a zlib header and checksum around the deflate data,
                    // the layout zTXt uses.
                    try (InflaterInputStream s = new InflaterInputStream(new ByteArrayInputStream(
                            source), new Inflater(false))) {
                        byte[] buf = new byte[100];
                        int num;

                        while ((num = s.read(buf)) != -1) {
                            vec.addElements(buf, 0, num);
                        }
                    }
                }

                return vec.toArray();
            }
        }

        return null;
    }
}
