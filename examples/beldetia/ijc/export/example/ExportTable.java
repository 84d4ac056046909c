/*
 * Builds an in-memory table from an SD file and drives the export API over it. The extension of
 * the output name picks a FileFormats value through FORMATS. The records are loaded into a
 * MemEntity whose text columns are created lazily as new data keys appear, and the rows are
 * wrapped in a result set and an ExportModel. The model's first exporter config for that format is
 * then given the fields to export and the output stream. Finally an ExportRunner is run with a
 * feedback sink that prints to the console.
 */
package beldetia.ijc.export.example;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.ijc.export.api.ExportModel;
import beldetia.ijc.export.api.ExportRunner;
import beldetia.ijc.export.api.PlainExportDataSource;
import beldetia.struc.Molecule;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.FieldFormat;
import com.beldetia.ijc.export.api.config.FileFormats;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFField;
import com.im.df.mem.MemEntity;
import com.im.df.mem.MemField;
import com.im.df.mem.MemResultSet;
import com.im.df.mem.MemSchema;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example that does the host's part of an export: reads the SD file given on the command line into an entity of the
 * in-memory host (a structure field, a text field per data field, a row per record), runs the export into the output
 * file as the export wizard does, with the exporter that the file's extension chooses, and prints the host's messages.
 */
public class ExportTable {

    /**
     * The lookup is exact and case-sensitive, so only these lowercase extensions are accepted.
     */
    private static final Map<String, FileFormats> FORMATS = Map.of("xlsx", FileFormats.EXCEL_POI,
            "csv", FileFormats.DELINEATED_TEXT_CSV, "txt", FileFormats.DELINEATED_TEXT, "sdf", FileFormats.MARVIN_SDF,
            "rdf", FileFormats.MARVIN_RDF, "mrv", FileFormats.MARVIN_MRV, "smiles", FileFormats.SINGLE_FIELD_SMILES);

    public static void main(String[] args) throws Exception {
        // Without a dot, lastIndexOf gives -1 and the whole name is looked up; for example out.CSV
        // gives null, because the keys are lowercase, and leads to the usage message.
        FileFormats format = args.length != 2 ? null : FORMATS.get(args[1].substring(args[1].lastIndexOf('.') + 1));
        if (format == null) {
            System.err.println("usage: ExportTable IN.sdf OUT.xlsx|csv|txt|sdf|rdf|mrv|smiles");
            System.exit(2);
        }
        MemSchema schema = new MemSchema();
        // The third argument names the id column: each row stores its id under "cd_id", and the
        // same ids are handed to the MemResultSet below.
        MemEntity entity = schema.createEntity("records", "Records", "cd_id");
        MemField structure = entity.addField("structure", "Structure", MemField.Type.STRUCTURE);
        Map<String, MemField> dataFields = new LinkedHashMap<>();
        List<Integer> ids = new ArrayList<>();
        try (MolImporter mi = new MolImporter(args[0])) {
            for (Molecule m; (m = mi.read()) != null; ) {
                // Ids count from 1 in record order, so right after this add ids.size() is the
                // current record's id: the first record gets 1.
                ids.add(ids.size() + 1);
                // Wrapped in a HashMap because data fields are put into the row below, and a map
                // from Map.of is immutable.
                Map<String, Object> row = new HashMap<>(Map.of("cd_id", ids.size(), "structure",
                        MolExporter.exportToFormat(m, "mol")));
                for (String key : m.properties().getKeys()) {
                    // A text field is created the first time its key appears in any record, with
                    // ids field0, field1 and so on in order of first appearance, since the size is
                    // read before the new entry is inserted. The LinkedHashMap keeps that order
                    // for the exported columns. A record that lacks a key simply has no value for
                    // that field.
                    MemField f = dataFields.computeIfAbsent(key,
                            k -> entity.addField("field" + dataFields.size(), k, MemField.Type.TEXT));
                    row.put(f.getId(), m.getPropertyObject(key).toString());
                }
                entity.addRow(row);
            }
        }
        // The export columns start with the structure, followed by the data fields in the order
        // they were first seen.
        List<DFField> fields = new ArrayList<>(List.of(structure));
        fields.addAll(dataFields.values());
        MemResultSet rs = new MemResultSet(schema.createDataTree("records", "Records", entity), ids);
        ExportModel model = new ExportModel(PlainExportDataSource.create(rs, fields));
        // Takes, across all exporter groups the model offers, the first config whose extension is
        // the chosen format; orElseThrow throws NoSuchElementException if none matches.
        ExportConfig config = model.getFileExporters().values().stream().flatMap(Arrays::stream)
                .filter(c -> c.getExtension() == format).findFirst().orElseThrow();
        // the structure formats write the structure field as the record and the others as its data
        FieldFormat named = new FieldFormat(new FieldReference(structure.getId()), null);
        // Removing the structure here keeps it out of the exported-fields list filled below, so
        // the Marvin exporter sees it only as the named field; the single-field exporter keeps it
        // in both places.
        if (config instanceof MarvinConfig mc) {
            mc.setNamedField(named);
            fields.remove(structure);
        } else if (config instanceof SingleFieldConfig sc) {
            sc.setNamedField(named);
        }
        // Must run after the branch above, so that in the Marvin case the structure is no longer
        // in the list.
        fields.forEach(f -> config.getExportedFields().add(new FieldReference(f.getId())));
        model.setExportConfig(config);
        // The lambda defers opening the output file until the export asks for the stream.
        model.setExportOutput(() -> new FileOutputStream(args[1]));
        // the host shows progress in its progress bar and the other messages in its output window
        DFEnvironmentRO env = () -> (type, message, cause) -> {
            if (type != DFFeedback.Type.PROGRESS_MESSAGE) {
                System.out.println(type + " " + message + (cause == null ? "" : ": " + cause));
            }
        };
        ExportRunner runner = model.createExportRunner(env);
        // Added before run, so that a failed phase during the run is reported; the event's new
        // value is printed as the failure.
        runner.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals(ExportRunner.PROP_PHASE_EXPORT_FAILED)) {
                System.out.println("Export failed: " + e.getNewValue());
            }
        });
        runner.run();
    }
}
