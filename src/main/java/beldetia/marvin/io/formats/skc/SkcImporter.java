/*
 * Marks the "skc" format name for binary import using the base importer's behaviour.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.AbstractImporter;
import beldetia.formats.BinaryImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;

@Format(name = "skc")
public class SkcImporter extends AbstractImporter implements ImportOptions, BinaryImporter {
}
