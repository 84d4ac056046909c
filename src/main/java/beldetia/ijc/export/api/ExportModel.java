/*
 * Holds the state of one export session around a single data source: the chosen config, table
 * format, output provider, target file, default fields and the current runner. The exporter is
 * never stored; it is looked up from the ExporterFactory by the extension of the current
 * ExportConfig each time. So setExportConfig must come before getFileExporter, performExport, the
 * config (de)serialization methods and getExportConfigFields. An export flows from
 * createExportRunner to ExportRunner.run, which calls performExport, which writes through the
 * exporter into a stream from ExportOutput. deserializeConfig swaps the current config for one
 * read from a file, merged with values kept from the current one.
 */
package beldetia.ijc.export.api;

import com.beldetia.ijc.export.api.config.DelineatedTextConfig;
import com.beldetia.ijc.export.api.config.ExcelConfig;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Controller of the export. Mediates the communication between the UI components
 * of the export.
 */
public final class ExportModel {

    private final ExportDataSource dataSource;

    private ExportTableFormat tableFormat;

    private ExportOutput exportOutput;

    private ExportConfig exportConfig;

    private ExportConfigEditor exportConfigEditor;

    /**
     * Most recent runner from createExportRunner; cleared by cancelExportRunner.
     */
    private ExportRunner exportRunner;

    private File exportFile;

    private final ExporterFactory exporterFactory;

    private final String dataTreeId;

    private final String entityId;

    /**
     * Insertion-ordered, so getDefaultFields returns fields in the order they were first given to
     * setDefaultFields.
     */
    private final Set<DFField> defaultFields = Sets
            .newLinkedHashSet();

    /**
     * Set only by setConfigLoadedByUser; nothing in this class resets it.
     */
    private boolean configLoadedByUser = false;

    /**
     * Creates an ExportModel of the provided dataSource.
     * 
     * @param dataSource
     *            the source of data/field selection
     * @throws NullPointerException
     *             dataSource is null
     */
    public ExportModel(ExportDataSource dataSource) {
        Preconditions.checkNotNull(dataSource, "dataSource");
        this.dataSource = dataSource;
        this.exporterFactory = new ExporterFactory(dataSource);

        // Only one of dataTreeId and entityId is taken from the source: the data tree id when a
        // data tree exists, otherwise the entity id, which then requires getEntity to be non-null.
        DFDataTree dataTree = dataSource.getDataTree();
        if (dataTree != null) {
            this.dataTreeId = dataTree.getId();
            this.entityId = null;
        } else {
            this.dataTreeId = null;
            DFEntity entity = dataSource.getEntity();
            this.entityId = entity.getId();
        }
    }

    public ExportDataSource getDataSource() {
        return dataSource;
    }

    public void setTableFormat(ExportTableFormat tableFormat) {

        this.tableFormat = tableFormat;
        // The format is always stored, but it is passed on only when a config is set and the
        // factory has an exporter for its extension. Setting a config later does not forward a
        // format stored earlier.
        if (exporterFactory != null && exportConfig != null && getFileExporter() != null) {
            getFileExporter().setTableFormat(tableFormat);
        }
    }

    public ExportTableFormat getTableFormat() {
        return tableFormat;
    }

    public void setExportOutput(ExportOutput exportOutput) {
        Preconditions.checkNotNull(exportOutput, "exportOutput");
        this.exportOutput = exportOutput;
    }

    public ExportOutput getExportOutput() {
        return exportOutput;
    }

    public Map<FileExporter, ExportConfig[]> getFileExporters() {
        return exporterFactory.getAll();
    }

    public FileExporter getFileExporter() {

        // Looked up anew on each call from the current config's extension, so it follows
        // setExportConfig. It needs a config to be set and yields null for an unregistered format.
        return exporterFactory.getExporter(exportConfig.getExtension());
    }

    public FileExporter getFileExporter(ExportConfig exportConfig) {

        return exporterFactory.getExporter(exportConfig.getExtension());
    }

    public void setExportConfig(ExportConfig exportConfig) {
        Preconditions.checkNotNull(exportConfig, "exportConfig");
        this.exportConfig = exportConfig;
    }

    public ExportConfig getExportConfig() {
        return exportConfig;
    }

    public void setExportConfigEditor(ExportConfigEditor exportConfigEditor) {

        this.exportConfigEditor = exportConfigEditor;
    }

    public ExportRunner createExportRunner(DFEnvironmentRO env) {

        // A new runner replaces the stored one without cancelling it, so isExportRunning and
        // cancelExportRunner only see the latest.
        this.exportRunner = new ExportRunner(this, env);
        return this.exportRunner;
    }

    public boolean isExportRunning() {

        return exportRunner != null && exportRunner.isRunning();
    }

    public void cancelExportRunner() {

        if (exportRunner != null) {
            // cancel only fires an event; dropping the reference makes isExportRunning false at
            // once, even if that runner is still working.
            exportRunner.cancel();
            exportRunner = null;
        }
    }

    public void configureConfig() {
        Preconditions.checkNotNull(exportConfigEditor,
                "exportConfigEditor");
        exportConfigEditor.configure();
    }

    /**
     * The stream is returned still open, and the caller must close it. ExportRunner flushes and
     * closes it in its finally block. When the export fails, it is closed here.
     */
    public OutputStream performExport(DFEnvironmentRO env)
            throws IOException {

        OutputStream output = exportOutput.createOutputStream();

        try {
            // A missing exporter for the current extension surfaces here as a
            // NullPointerException, which is caught too, so the stream still gets closed.
            getFileExporter().performExport(output, env, exportConfig);
        } catch (IOException | RuntimeException ex) {
            output.close();
            throw ex;
        }

        return output;
    }

    public void serializeConfig(File configFile) throws JAXBException {
        Preconditions.checkNotNull(configFile, "configFile");

        // The file is written unless it already exists and the config is a single-field format. So
        // a single-field config never overwrites an existing file, while any other config always
        // does.
        if (!configFile.exists() || !exportConfig.isSingleFieldFormat()) {
            ExportConfigPersister.serialize(exportConfig, configFile);
        }
    }

    public void deserializeConfig(File configFile) throws JAXBException {
        Preconditions.checkNotNull(configFile, "configFile");

        // A missing path or a directory leaves the current config untouched.
        if (!configFile.exists() || !configFile.isFile()) {
            return;
        }

        // The file is read into the class of the current config, which then serves as the source
        // of defaults for the merge below.
        ExportConfig deserConfig = ExportConfigPersister.deserialize(
                exportConfig.getClass(), configFile);
        // False when the file holds a different extension than the current config, for example a
        // TXT file read into the CSV preset; the format-specific settings below are then taken
        // from the current config.
        boolean extensionMatches = (exportConfig.getExtension() == deserConfig
                .getExtension());

        // copy not configurable info
        deserConfig.setDataTreeId(exportConfig.getDataTreeId());
        deserConfig.setDescription(exportConfig.getDescription());
        deserConfig.setEntityId(exportConfig.getEntityId());
        // The extension is overwritten only after extensionMatches was computed, so the loaded
        // config keeps the current format and this source's ids and description.
        deserConfig.setExtension(exportConfig.getExtension());

        if (exportConfig instanceof DelineatedTextConfig) {

            DelineatedTextConfig exportConfigImpl = (DelineatedTextConfig) exportConfig;
            DelineatedTextConfig deserConfigImpl = (DelineatedTextConfig) deserConfig;

            // separator is always taken from the default settings
            deserConfigImpl.setSeparator(exportConfigImpl
                    .getSeparator());

            // if not set by deserialization, copy from default settings
            if (deserConfigImpl.getCharset() == null) {
                deserConfigImpl.setCharset(exportConfigImpl
                        .getCharset());
            }

            // Example: the CSV preset with a file saved as TXT gives extensionMatches false, so
            // the CSV preset's structure format replaces the file's, even if the file set one.
            if (!extensionMatches
                    || deserConfigImpl.getStructureFormat() == null) {
                deserConfigImpl.setStructureFormat(exportConfigImpl
                        .getStructureFormat());
            }

            // replace default config with the deserialized one
            this.exportConfig = deserConfig;
            return;

        }

        if (exportConfig instanceof ExcelConfig) {

            ExcelConfig exportConfigImpl = (ExcelConfig) exportConfig;
            ExcelConfig deserConfigImpl = (ExcelConfig) deserConfig;

            // if not set by deserialization, copy from default settings

            if (!extensionMatches
                    || deserConfigImpl.getStructureFormat() == null) {
                deserConfigImpl.setStructureFormat(exportConfigImpl
                        .getStructureFormat());
            }

            // Sizes of zero or below count as unset and are replaced; all four structure settings
            // are also replaced when the extension differs.
            if (!extensionMatches
                    || deserConfigImpl.getStructureSizeWidth() <= 0) {
                deserConfigImpl.setStructureSizeWidth(exportConfigImpl
                        .getStructureSizeWidth());
            }

            if (!extensionMatches
                    || deserConfigImpl.getStructureSizeHeight() <= 0) {
                deserConfigImpl.setStructureSizeHeight(exportConfigImpl
                        .getStructureSizeHeight());
            }

            if (!extensionMatches
                    || deserConfigImpl.getStructureTextFormat() == null) {
                deserConfigImpl
                        .setStructureTextFormat(exportConfigImpl
                                .getStructureTextFormat());
            }

            // replace default config with the deserialized one
            this.exportConfig = deserConfig;
            return;
        }

        if (exportConfig instanceof MarvinConfig) {

            MarvinConfig exportConfigImpl = (MarvinConfig) exportConfig;
            MarvinConfig deserConfigImpl = (MarvinConfig) deserConfig;

            // The parameter string is always taken from the current config; named field and
            // charset are taken only when the file left them null.
            deserConfigImpl.setParamString(exportConfigImpl
                    .getParamString());

            if (deserConfigImpl.getNamedField() == null) {
                deserConfigImpl.setNamedField(exportConfigImpl
                        .getNamedField());
            }

            // if not set by deserialization, copy from default settings
            if (deserConfigImpl.getCharset() == null) {
                deserConfigImpl.setCharset(exportConfigImpl
                        .getCharset());
            }

            this.exportConfig = deserConfig;
            return;
        }

        if (exportConfig instanceof SingleFieldConfig) {

            SingleFieldConfig exportConfigImpl = (SingleFieldConfig) exportConfig;
            SingleFieldConfig deserConfigImpl = (SingleFieldConfig) deserConfig;

            // Same rule as for Marvin configs, without a charset.
            deserConfigImpl.setParamString(exportConfigImpl
                    .getParamString());

            if (deserConfigImpl.getNamedField() == null) {
                deserConfigImpl.setNamedField(exportConfigImpl
                        .getNamedField());
            }

            this.exportConfig = deserConfig;
            return;
        }

        // Any other config class is taken from the file as it is, apart from the ids, description
        // and extension copied above.
        this.exportConfig = deserConfig;
    }

    public Collection<? extends DFField> getExportConfigFields(

    ) {
        // Turns the config's field references into fields through the current exporter, so it
        // needs a config whose format is registered.
        return getFileExporter()
                .getDFFieldsFromFieldRefs(exportConfig.getExportedFields());
    }

    /**
     * 
     * @return an unmodifiable collection of fields that are default
     *         fields
     */
    public Collection<? extends DFField> getDefaultFields() {
        return Collections.unmodifiableSet(defaultFields);
    }

    /**
     * Sets the provided {@code defaultFields} as default fields.
     * 
     * Only the exported fields of the data source will be set as default.
     * 
     * @throws NullPointerException
     *             if the provided collection is null
     */
    public void setDefaultFields(
            Collection<? extends DFField> defaultFields) {

        Preconditions.checkNotNull(defaultFields,
                "Fields cannot be null");
        // Clearing first makes each call replace the previous defaults.
        this.defaultFields.clear();

        for (DFField field : defaultFields) {
            // Fields not among the source's exported fields are dropped; for input [a, b, a] with
            // exported [a], the defaults become {a}.
            if (dataSource.getExportedFields().contains(field)) {
                this.defaultFields.add(field);
            }
        }
    }

    public String getDataTreeId() {
        return dataTreeId;
    }

    public String getEntityId() {
        return entityId;
    }

    public File getExportFile() {
        return exportFile;
    }

    public void setExportFile(File exportFile) {
        Preconditions.checkNotNull(exportFile, "exportFile");
        this.exportFile = exportFile;
    }

    public void setConfigLoadedByUser() {
        this.configLoadedByUser = true;
    }

    public boolean isConfigLoadedByUser() {
        return this.configLoadedByUser;
    }
}
