/*
 * Builds one FileExporter per output family on first use, together with the ExportConfig presets
 * it serves, and looks exporters up by file format. init fills two immutable maps in one pass:
 * each exporter to its configs, and each config's FileFormats value back to its exporter. getAll
 * and getExporter both run init under the same lock when either map is missing, so the maps are
 * built once and then only read. Which presets exist depends on whether structure export is
 * restricted to mol formats.
 */
package beldetia.ijc.export.api;

import beldetia.ijc.export.exporters.DelineatedTextExporter;
import beldetia.ijc.export.exporters.ExcelExporter;
import beldetia.ijc.export.exporters.ExcelPOIExporter;
import beldetia.ijc.export.exporters.MarvinExporter;
import beldetia.ijc.export.exporters.SingleFieldExporter;

import com.beldetia.ijc.export.api.config.DelineatedTextConfig;
import com.beldetia.ijc.export.api.config.ExcelConfig;
import com.beldetia.ijc.export.api.config.ExcelStructureFormat;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.FileFormats;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.google.common.collect.ImmutableMap;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.friend.commons.StructureExportFormat;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Factory of the {@link FileExporter} implementations.
 */
public final class ExporterFactory {

    /**
     * Source handed to every exporter and used for the data tree or entity id written into each
     * preset.
     */
    private final ExportDataSource dataSource;

    /**
     * configs of the related exporters,
     * is initialized by {@link #init()}
     */
    @GuardedBy("lock")
    private Map<FileExporter, ExportConfig[]> exporterToConfig;

    /**
     * configs of the related exporters by the file extensions,
     * is initialized by the {@link #init()} method
     */
    @GuardedBy("lock")
    private Map<FileFormats, FileExporter> configToExporter;

    /** lock for the init */
    private final Object lock = new Object();

    ExporterFactory(ExportDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Gets all the exporters mapped to their configurations.
     * 
     * @return an immutable mapping of exporters with their configurations
     */
    Map<FileExporter, ExportConfig[]> getAll() {

        // initialize the exporters if needed
        synchronized (lock) {
            // The check and init happen inside the lock, so callers arriving at the same time on
            // first use build the maps only once.
            if (exporterToConfig == null || configToExporter == null) {
                init();
            }
            return Collections.unmodifiableMap(exporterToConfig);
        }
    }

    /**
     * Gets an exporter for the {@code extension}
     * 
     * @param extension
     *            the file extension
     * @return The {@link FileExporter}
     */
    FileExporter getExporter(FileFormats extension) {

        // initialize the exporters if needed
        synchronized (lock) {
            if (exporterToConfig == null || configToExporter == null) {
                init();
            }
            // Returns null for a format that was not registered, such as MARVIN_MRV or any
            // single-field format when structure export is restricted to mol.
            return configToExporter.get(extension);
        }

    }

    private void init() {

        // Entries are collected in builders and the fields are assigned only at the end, so a
        // failure while building leaves a map null and the next call runs init again.
        ImmutableMap.Builder<FileExporter, ExportConfig[]> exporterToConfigBuilder = ImmutableMap
                .builder();

        ImmutableMap.Builder<FileFormats, FileExporter> configToExporterBuilder = ImmutableMap
                .builder();

        // Only one id is filled: the data tree id when the source has a data tree, otherwise the
        // entity id, which requires getEntity to be non-null.
        String dataTreeId = null;
        String entityId = null;

        DFDataTree dataTree = dataSource.getDataTree();
        if (dataTree != null) {
            dataTreeId = dataTree.getId();
        } else {
            entityId = dataSource.getEntity().getId();
        }

        /* POI Excel */
        FileExporter excelE = new ExcelPOIExporter(dataSource);
        // The structure format preset depends on ExcelExporter.isJChem4ExcelInstalled; EMF is used
        // when it reports false.
        ExportConfig xlsC = new ExcelConfig(FileFormats.EXCEL_POI,
                NbBundle.getMessage(FileExporter.class, "NAME_excelText"),
                ExcelExporter.isJChem4ExcelInstalled() ? ExcelStructureFormat.JC4XL
                        : ExcelStructureFormat.EMF, dataTreeId, entityId);

        // ImmutableMap keeps insertion order, so getAll lists exporters in the order registered
        // here: Excel, then Marvin, delineated text and single field.
        setupExporterBuilders(exporterToConfigBuilder, configToExporterBuilder,
                excelE, xlsC);

        // formats beyond mol based ones are offered only if export is not
        // restricted to mol
        boolean allowAllStructureFormats = !StructureExportFormat
                .isExportMolOnly();

        // With all formats allowed, the Marvin exporter gets three presets (SDF, RDF, MRV); in the
        // restricted branch below it gets only SDF and RDF.
        if (allowAllStructureFormats) {
            FileExporter marvinE = new MarvinExporter(dataSource);
            /* MOL file */
            ExportConfig sdfC = new MarvinConfig(FileFormats.MARVIN_SDF,
                    NbBundle.getMessage(FileExporter.class, "DESC_sdf"), "sdf",
                    false, dataTreeId, entityId);

            /* Multiple molfile / RDF */
            ExportConfig rdfC = new MarvinConfig(FileFormats.MARVIN_RDF,
                    NbBundle.getMessage(FileExporter.class, "DESC_rdf"), "rdf",
                    true, dataTreeId, entityId);

            /* Marvin export */
            ExportConfig mrvC = new MarvinConfig(FileFormats.MARVIN_MRV,
                    NbBundle.getMessage(FileExporter.class, "DESC_mrv"), "mrv",
                    false, dataTreeId, entityId);

            setupExporterBuilders(exporterToConfigBuilder,
                    configToExporterBuilder, marvinE, sdfC, rdfC, mrvC);
        } else {
            FileExporter marvinE = new MarvinExporter(dataSource);
            /* MOL file */
            ExportConfig sdfC = new MarvinConfig(FileFormats.MARVIN_SDF,
                    NbBundle.getMessage(FileExporter.class, "DESC_sdf"), "sdf",
                    false, dataTreeId, entityId);

            /* Multiple molfile / RDF */
            ExportConfig rdfC = new MarvinConfig(FileFormats.MARVIN_RDF,
                    NbBundle.getMessage(FileExporter.class, "DESC_rdf"), "rdf",
                    true, dataTreeId, entityId);

            setupExporterBuilders(exporterToConfigBuilder,
                    configToExporterBuilder, marvinE, sdfC, rdfC);
        }

        /* delineated text formats */
        FileExporter deliE = new DelineatedTextExporter(dataSource);
        // Both delineated presets share one exporter and differ only in display name and
        // separator: comma for CSV, tab for TXT.
        ExportConfig csvC = new DelineatedTextConfig(
                FileFormats.DELINEATED_TEXT_CSV,
                NbBundle.getMessage(FileExporter.class, "NAME_commaSepText")
                        + " (*.csv)", ',', dataTreeId, entityId);
        ExportConfig txtC = new DelineatedTextConfig(
                FileFormats.DELINEATED_TEXT,
                NbBundle.getMessage(FileExporter.class, "NAME_tabSepText")
                        + " (*.txt)", '\t', dataTreeId, entityId);

        setupExporterBuilders(exporterToConfigBuilder, configToExporterBuilder,
                deliE, csvC, txtC);

        // Single-field presets are registered only when all structure formats are allowed. So the
        // restricted factory holds three exporters with five presets, and the full one four
        // exporters with twelve.
        if (allowAllStructureFormats) {
            FileExporter singleFieldE = new SingleFieldExporter(dataSource);
            /* single field formats */
            ExportConfig smiC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_SMILES,
                    NbBundle.getMessage(FileExporter.class, "DESC_smiles"),
                    "smiles", dataTreeId, entityId);
            ExportConfig smartC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_SMARTS,
                    NbBundle.getMessage(FileExporter.class, "DESC_smarts"),
                    "smarts", dataTreeId, entityId);

            ExportConfig cxsmilesC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_CXSMILES,
                    NbBundle.getMessage(FileExporter.class, "DESC_cxsmiles"),
                    "cxsmiles", dataTreeId, entityId);
            ExportConfig cxsmartsC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_CXSMARTS,
                    NbBundle.getMessage(FileExporter.class, "DESC_cxsmarts"),
                    "cxsmarts", dataTreeId, entityId);
            ExportConfig cxonC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_CXON,
                    NbBundle.getMessage(FileExporter.class, "DESC_cxon"),
                    "cxon", dataTreeId, entityId);

            ExportConfig inchiC = new SingleFieldConfig(
                    FileFormats.SINGLE_FIELD_INCHI,
                    NbBundle.getMessage(FileExporter.class, "DESC_inchi"),
                    "InChI", dataTreeId, entityId);

            setupExporterBuilders(exporterToConfigBuilder,
                    configToExporterBuilder, singleFieldE, smiC, smartC,
                    cxsmilesC, cxsmartsC, cxonC, inchiC);
        }

        // create exporter to config map
        this.exporterToConfig = exporterToConfigBuilder.build();

        // create config to exporter map
        this.configToExporter = configToExporterBuilder.build();
    }

    /**
     * Registers one exporter with its presets in both builders. The configs array itself is stored
     * as the map value, so getAll hands out that same array inside the unmodifiable map.
     */
    private void setupExporterBuilders(
            ImmutableMap.Builder<FileExporter, ExportConfig[]> exporterToConfigBuilder,
            ImmutableMap.Builder<FileFormats, FileExporter> configToExporterBuilder,
            FileExporter exporter, ExportConfig... configs) {

        exporterToConfigBuilder.put(exporter, configs);

        for (ExportConfig config : configs) {
            // Each preset's extension becomes a key, and ImmutableMap.Builder.build throws
            // IllegalArgumentException on duplicate keys, so no two presets may share a
            // FileFormats value.
            configToExporterBuilder.put(config.getExtension(), exporter);
        }
    }
}
