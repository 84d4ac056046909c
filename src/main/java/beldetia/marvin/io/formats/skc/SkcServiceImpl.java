/*
 * Factory that creates a new SKC record reader, importer or exporter on each call. The encoding
 * passed to createSkcExport does not affect the exporter it returns.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.formats.service.SkcService;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

import java.io.IOException;

public class SkcServiceImpl implements SkcService {

    public MRecordReader createSkcRecordReader(MolInputStream mis, String opts) throws IOException {
        return new SkcRecordReader(mis, opts);
    }

    public MolImportModule createSkcImport() {
        return new SkcImportModule();
    }

    public MolExportModule createSkcExport(String enc) {
        return new SkcExport();
    }
}
