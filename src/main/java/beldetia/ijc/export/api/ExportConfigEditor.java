package beldetia.ijc.export.api;

/**
 * An editor that allows to set a config object of an
 * {@link ExportRunner}.
 */
public interface ExportConfigEditor {

    /**
     * Opens the editor for the current config. ExportModel.configureConfig calls it and fails when
     * no editor is set.
     */
    void configure();
}
