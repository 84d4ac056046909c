/*
 * Builds a fixed in-memory schema and drives an export over it: compounds form the root of a data
 * tree, and batches hang below them through the f_batch_cd field. The constructor fills three
 * compound rows and three batch rows. A test picks a config from the model by file format with
 * config, adds fields to its exported list with export, then calls run. run installs the config
 * and output on the model, creates a runner against the shared MemEnvironment and runs it,
 * appending the name of every property change the runner fires to events. All state lives in the
 * instance, so each test should build its own host to start with an empty events list.
 */
package beldetia.ijc.export;

import beldetia.ijc.export.api.ExportModel;
import beldetia.ijc.export.api.ExportOutput;
import beldetia.ijc.export.api.ExportRunner;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.FileFormats;
import com.im.df.api.ddl.DFField;
import com.im.df.mem.MemDataTree;
import com.im.df.mem.MemEntity;
import com.im.df.mem.MemEnvironment;
import com.im.df.mem.MemField;
import com.im.df.mem.MemResultSet;
import com.im.df.mem.MemSchema;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The host's part of an export: a small in-memory schema (compounds with their batches below them), a result set of
 * it, and the run of a config through the export model.
 */
final class TestHost {

    /**
     * Fixed instant for compound 1's Added value, so exports show the same moment every run;
     * GregorianCalendar builds it in the JVM's default time zone, so the formatted text depends on
     * that zone.
     */
    static final Date ADDED = new GregorianCalendar(2024, 2, 5, 14, 30, 15).getTime();

    final MemSchema schema = new MemSchema();
    final MemEntity compounds = schema.createEntity("compounds", "Compounds", "cd_id");
    final MemField name = compounds.addField("f_name", "Name", MemField.Type.TEXT);
    final MemField mw = compounds.addField("f_mw", "MW", MemField.Type.FLOAT);
    final MemField added = compounds.addField("f_added", "Added", MemField.Type.DATETIME);
    final MemField structure = compounds.addField("f_structure", "Structure", MemField.Type.STRUCTURE);
    final MemField tags = compounds.addField("f_tags", "Tags", MemField.Type.MULTILINE_TEXT);
    final MemField link = compounds.addField("f_link", "Link", MemField.Type.URL);
    final MemEntity batches = schema.createEntity("batches", "Batches", "batch_id");
    final MemField batchCompound = batches.addField("f_batch_cd", "Compound", MemField.Type.INTEGER);
    final MemField amount = batches.addField("f_amount", "Amount", MemField.Type.FLOAT);
    final MemDataTree tree = schema.createDataTree("dt_compounds", "Compound list", compounds);
    /**
     * Puts batches under the root vertex through f_batch_cd, the field that each batch row below
     * sets to a compound's cd_id.
     */
    final MemDataTree.MemVertex batchVertex = tree.getRootVertex().addChild(batches, "f_batch_cd");
    final MemEnvironment env = new MemEnvironment();
    /**
     * Property names fired by runners started through run, in firing order; nothing clears it, so
     * several runs on one host accumulate here.
     */
    final List<String> events = new ArrayList<>();

    TestHost() {
        // Compound 1 fills every field, including a two-item tags array and a link containing a
        // space; compound 2 lacks a date and link, and compound 3 has only name, weight and
        // structure, so exports meet missing values.
        compounds.addRow(Map.of("cd_id", 1, "f_name", "ethanol", "f_mw", 46.07, "f_added", ADDED, "f_structure", "CCO",
                "f_tags", new String[] {"solvent", "polar"}, "f_link", "http://example.com/a b"));
        // Map.of rejects null values, so an absent value is left out as a key rather than mapped
        // to null.
        compounds.addRow(Map.of("cd_id", 2, "f_name", "benzene", "f_mw", 78.11, "f_structure", "c1ccccc1",
                "f_tags", new String[] {"aromatic"}));
        compounds.addRow(Map.of("cd_id", 3, "f_name", "acetic acid", "f_mw", 60.05, "f_structure", "CC(=O)O"));
        // Batches 11 and 12 belong to compound 1 and batch 21 to compound 2, so compound 1 has two
        // children, compound 2 one and compound 3 none.
        batches.addRow(Map.of("batch_id", 11, "f_batch_cd", 1, "f_amount", 2.5));
        batches.addRow(Map.of("batch_id", 12, "f_batch_cd", 1, "f_amount", 0.75));
        batches.addRow(Map.of("batch_id", 21, "f_batch_cd", 2, "f_amount", 10.0));
    }

    /** The fields of both entities, as the host's view shows them. */
    List<DFField> allFields() {
        // Copies the compound fields first so that adding the batch fields changes only this list;
        // compound fields come first, then batch fields.
        List<DFField> all = new ArrayList<>(compounds.getFields().getItems());
        all.addAll(batches.getFields().getItems());
        return all;
    }

    MemResultSet resultSet(Integer... ids) {
        // The ids become the root rows of the result set; with no arguments the list is empty, and
        // a null id makes List.of throw NullPointerException.
        return new MemResultSet(tree, List.of(ids));
    }

    @SuppressWarnings("unchecked")
    static <C extends ExportConfig> C config(ExportModel model, FileFormats format) {
        for (ExportConfig[] configs : model.getFileExporters().values()) {
            for (ExportConfig c : configs) {
                if (c.getExtension() == format) {
                    return (C) c;
                }
            }
        }
        // fail always throws, so its generic return value only satisfies the compiler.
        return fail("no config for " + format);
    }

    static void export(ExportConfig config, DFField... fields) {
        for (DFField f : fields) {
            // Appends to whatever the config already exports, so calling it twice extends the list
            // rather than replacing it.
            config.getExportedFields().add(new FieldReference(f.getId()));
        }
    }

    /** Runs the model's config into the file and records the runner's events in {@link #events}. */
    void run(ExportModel model, ExportConfig config, File file) {
        // Each time the output is asked for a stream, it opens a new FileOutputStream, which
        // truncates the file.
        run(model, config, () -> new FileOutputStream(file));
    }

    void run(ExportModel model, ExportConfig config, ExportOutput output) {
        // The config and output are set before the runner is created from the model.
        model.setExportConfig(config);
        model.setExportOutput(output);
        ExportRunner runner = model.createExportRunner(env);
        // Attached before run so that no event fired during the run is missed.
        runner.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        runner.run();
    }
}
