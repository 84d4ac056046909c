/*
 * Reads every record of the first argument and writes each one to the file named by the third, in
 * the format given by the second. The first argument is opened as a path or URL when
 * MFileFormatUtil.isURLOrFileName accepts it; otherwise its characters are encoded as UTF-8 and
 * read as the structure text itself. The try block closes both streams even if a read fails.
 */
package beldetia.formats.example;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Example of the format layer: {@code Convert IN FORMAT OUT} reads every record of IN (a file, a URL or a structure
 * string; the format is found from the name or the content, pictures are recognised with osra) and writes them to OUT
 * in FORMAT, a format name with options (sdf, mrv, png:w300, ...); structures without coordinates are laid out in 2D.
 */
public class Convert {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: Convert IN FORMAT OUT");
            System.exit(2);
        }
        try (MolImporter in = MFileFormatUtil.isURLOrFileName(args[0]) ? new MolImporter(args[0])
                : new MolImporter(new ByteArrayInputStream(args[0].getBytes(StandardCharsets.UTF_8)));
                MolExporter out = new MolExporter(new FileOutputStream(args[2]), args[1])) {
            // Set before the first write so that every record passes through the 2D clean; the
            // FILTER_DIM0 argument is what limits the clean to records without coordinates.
            out.setClean(2, null, MolExporter.FILTER_DIM0);
            // read returns null at the end of the input, which ends the loop.
            for (Molecule m; (m = in.read()) != null; ) {
                out.write(m);
            }
        }
    }
}
