/*
 * Reads one picture several ways and prints one line per reading, either the molecule summary or
 * the exception's class and message. The first argument is the picture path, read once through the
 * importer's own format detection. Each further argument is a service URL handed to a newly built
 * png import module. The parent process counts and compares these lines.
 */
package beldetia.marvin.io.image.importer;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.recordreader.ImageRecordReader;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Run in a child JVM by {@link ImageImportTest}, whose PATH has no osra: reads the picture given
 * first through {@link MolImporter}, then through the png import module with each service URL
 * given after it, and prints one line per reading: the molecule or the error.
 */
public class ImageImportRun {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            try {
                Molecule m;
                if (i == 0) {
                    m = new MolImporter(args[0]).read();
                } else {
                    MolImportModule module = MFileFormatUtil.getFormat("png").createImportModule();
                    // The option string is built by hand as key=value, with every colon of the URL
                    // written as %3A.
                    module.setOptions("imageImportServiceURL=" + args[i].replace(":", "%3A"));
                    try (InputStream in = new FileInputStream(args[0])) {
                        // The stream closes right after the first record is taken, so createMol
                        // and readMol below must work from what initMolImport kept.
                        module.initMolImport(new ImageRecordReader(in, null).nextRecord(), args[0]);
                    }
                    m = module.createMol();
                    module.readMol(m);
                }
                System.out.println(ImageImportTest.describe(m));
            } catch (IOException e) {
                System.out.println(e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
