package beldetia.marvin.io.image.importer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SvgImport extends ImageImportModule {

	/**
	 * Collects the lines after a line starting with "MolSource:", up to the line containing
	 * "</cml>". Returns an empty array, not null, when nothing is found. Decoding and encoding use
	 * UTF-8, as the SVG export writes.
	 */
	@Override
    protected byte[] readSourceFromImage(InputStream inputStream) throws IOException {
        InputStream stream = inputStream;

        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }

        stream.mark(Integer.MAX_VALUE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        boolean readingmol = false;
        boolean molSourceRead = false;
        StringBuilder builder = new StringBuilder();

        while (!molSourceRead && (line = reader.readLine()) != null) {
            if (readingmol) {
                builder.append(line);
                builder.append("\n");

                if (line.contains("</cml>")) {
                    molSourceRead = true;

                    if (!line.endsWith("</cml>")) {
                        // there is trailing data after the closing </cml> tag
                        int indexOfCMLEnd = line.indexOf("</cml>") + "</cml>".length() - 1;
                        // Cuts the text after the tag and the added newline. For the line
                        // "</cml>-->", 4 characters are removed.
                        builder.setLength(builder.length() - (line.length() - indexOfCMLEnd));
                    }
                }
            }

            if (line.startsWith("MolSource:")) {
                readingmol = true;
            }
        }

        stream.reset();
		return builder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
