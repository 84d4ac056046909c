/*
 * Immutable entry for one registered format: its name, whether its output is binary, and suppliers
 * for its import and export modules. Each create call asks the supplier again, so what the caller
 * gets depends on that supplier. A null supplier makes the matching create method return null,
 * which MolExporter and MolImporter treat as a format that cannot be written or read.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

import java.util.function.Supplier;

/**
 * A registered file format: its name and its import and export modules.
 */
public class MFileFormat {

    private final String name;
    /**
     * MolExporter reads this through isBinary to decide where bytes go and to refuse text export
     * of a binary format.
     */
    private final boolean binary;
    private final Supplier<? extends MolImportModule> importer;
    private final Supplier<? extends MolExportModule> exporter;

    /**
     * Creates a file format.
     *
     * @param binary true when the output is binary
     * @param importer creates import modules, null when the format cannot be read
     * @param exporter creates export modules, null when the format cannot be written
     */
    public MFileFormat(String name, boolean binary, Supplier<? extends MolImportModule> importer,
            Supplier<? extends MolExportModule> exporter) {
        this.name = name;
        this.binary = binary;
        this.importer = importer;
        this.exporter = exporter;
    }

    public String getName() {
        return name;
    }

    public boolean isBinary() {
        return binary;
    }

    /**
     * Creates an import module of the format.
     *
     * @return a new import module, or null when the format cannot be read
     */
    public MolImportModule createImportModule() {
        // For "inchi" the importer is null, so this returns null even though the format is
        // registered.
        return importer == null ? null : importer.get();
    }

    /**
     * Creates an export module of the format.
     *
     * @return a new export module, or null when the format cannot be written
     */
    public MolExportModule createExportModule() {
        return exporter == null ? null : exporter.get();
    }
}
