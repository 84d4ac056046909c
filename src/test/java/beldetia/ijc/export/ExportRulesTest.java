/*
 * Tests the export jobs' rules and failure paths against an in-memory host. Each case builds a
 * TestHost, an ExportModel over chosen rows, a format config with its exported fields, then runs
 * the export to a file or to an output supplier. It then checks the recorded phase events, the
 * logged messages and the written output. The cases cover runs that abort and still close their
 * output, single values that fail without stopping the run, cancellation, sources without a data
 * tree, exporter fitness checks, RDF registry numbers, and loading a config saved for another
 * format.
 */
package beldetia.ijc.export;

import beldetia.ijc.export.api.ExportDataSource;
import beldetia.ijc.export.api.ExportModel;
import beldetia.ijc.export.api.ExportOutput;
import beldetia.ijc.export.api.FileExporter;
import beldetia.ijc.export.api.PlainExportDataSource;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.export.api.config.DelineatedTextConfig;
import com.beldetia.ijc.export.api.config.ExcelConfig;
import com.beldetia.ijc.export.api.config.ExcelStructureFormat;
import com.beldetia.ijc.export.api.config.FieldFormat;
import com.beldetia.ijc.export.api.config.FileFormats;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.im.df.api.friend.extraproperties.FieldMimeType;
import com.im.df.api.support.CannotExportDataException;
import com.im.df.mem.MemField;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Rules and error paths of the export jobs.
 */
class ExportRulesTest {

    /**
     * The ids pick the rows of the result set; every field of the host is offered to the source.
     */
    private static ExportModel model(TestHost h, Integer... ids) {
        return new ExportModel(PlainExportDataSource.create(h.resultSet(ids), h.allFields()));
    }

    /** A fourth compound whose structure cannot be read. */
    private static void addBrokenCompound(TestHost h) {
        // Row 4 has a structure text that cannot be parsed; it aborts some formats and is only
        // counted by others.
        h.compounds.addRow(Map.of("cd_id", 4, "f_name", "broken", "f_structure", "not a structure!!"));
    }

    /**
     * Output whose stream discards all bytes and only records close(), so a test can check that a
     * failed run still closes it.
     */
    private static ExportOutput closeRecording(AtomicBoolean closed) {
        return () -> new FilterOutputStream(OutputStream.nullOutputStream()) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
    }

    @Test
    void failedExportEndsTheRunAndClosesTheOutput() {
        // a structure that cannot be read aborts a spreadsheet export
        TestHost h = new TestHost();
        addBrokenCompound(h);
        ExportModel model = model(h, 1, 4);
        ExcelConfig xlsx = TestHost.config(model, FileFormats.EXCEL_POI);
        xlsx.setStructureFormat(ExcelStructureFormat.SMILES);
        // With a SMILES column the broken structure aborts the spreadsheet: the events pass from
        // failed to finalized, and "running" is recorded at both ends.
        TestHost.export(xlsx, h.name, h.structure);
        AtomicBoolean closed = new AtomicBoolean();
        h.run(model, xlsx, closeRecording(closed));
        assertEquals(List.of("running", "phaseStartingExport", "phaseExportFailed", "phaseExportFinalized", "running"), h.events);
        assertTrue(h.env.getMessages().contains("ERROR Export to the spreadsheet failed"), h.env.getMessages().toString());
        assertTrue(closed.get(), "output of the failed spreadsheet export is closed");

        // a spreadsheet that cannot be written fails too
        TestHost h4 = new TestHost();
        ExportModel model4 = model(h4, 1, 2);
        ExcelConfig xlsx4 = TestHost.config(model4, FileFormats.EXCEL_POI);
        TestHost.export(xlsx4, h4.name);
        // Every write throws, so the run fails while writing and produces the same events as the
        // broken structure.
        h4.run(model4, xlsx4, () -> new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        assertEquals(List.of("running", "phaseStartingExport", "phaseExportFailed", "phaseExportFinalized", "running"), h4.events);

        // a molecule file export needs its structure field
        TestHost h2 = new TestHost();
        ExportModel model2 = model(h2, 1, 2);
        MarvinConfig sdf = TestHost.config(model2, FileFormats.MARVIN_SDF);
        TestHost.export(sdf, h2.name);
        AtomicBoolean closed2 = new AtomicBoolean();
        // Without a structure field, the SDF run throws out of run() instead of logging a failure,
        // and the output is still closed.
        IllegalStateException ise = assertThrows(IllegalStateException.class, () -> h2.run(model2, sdf, closeRecording(closed2)));
        assertEquals("A structure field must be specified", ise.getMessage());
        assertTrue(closed2.get(), "output of the failed molecule file export is closed");

        // the host does not permit the export of the schema's data
        TestHost h3 = new TestHost();
        // When the schema forbids export, run() throws CannotExportDataException; the output is
        // closed and the last event is "running".
        h3.schema.setExportAllowed(false);
        ExportModel model3 = model(h3, 1, 2);
        DelineatedTextConfig csv = TestHost.config(model3, FileFormats.DELINEATED_TEXT_CSV);
        TestHost.export(csv, h3.name);
        AtomicBoolean closed3 = new AtomicBoolean();
        assertThrows(CannotExportDataException.class, () -> h3.run(model3, csv, closeRecording(closed3)));
        assertTrue(closed3.get());
        assertEquals("running", h3.events.get(h3.events.size() - 1));
    }

    @Test
    void spreadsheetExportOfEntitySourceWithoutDataTree(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportDataSource tree = PlainExportDataSource.create(h.resultSet(1, 2), h.compounds.getFields().getItems());
        // the host's own source of an entity: no data tree, no master vertex
        ExportDataSource entitySource = (ExportDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ExportDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getDataTree") || method.getName().equals("getMasterVertex")) {
                        return null;
                    }
                    try {
                        return method.invoke(tree, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        ExportModel model = new ExportModel(entitySource);
        // The entity id is still found without a data tree and passes into the config.
        assertEquals("compounds", model.getEntityId());
        ExcelConfig xlsx = TestHost.config(model, FileFormats.EXCEL_POI);
        assertEquals("compounds", xlsx.getEntityId());
        TestHost.export(xlsx, h.name, h.mw);
        File out = dir.resolve("entity.xlsx").toFile();
        h.run(model, xlsx, out);
        assertTrue(h.events.contains("phaseExportSucceeded"), h.events.toString());
        try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
            // The workbook written from this source has the name benzene in row index 2, column 0
            // of its sheet.
            assertEquals("benzene", wb.getSheet("Compound list").getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void valueThatCannotBeWrittenIsCountedAndTheOtherRecordsAreExported(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        addBrokenCompound(h);
        ExportModel model = model(h, 3, 4);
        DelineatedTextConfig txt = TestHost.config(model, FileFormats.DELINEATED_TEXT);
        TestHost.export(txt, h.name, h.structure);
        File out = dir.resolve("out.txt").toFile();
        h.run(model, txt, out);
        // The broken structure leaves an empty last cell after the tab, while the other cells stay
        // quoted; the failure is logged as row 2 and counted once.
        assertEquals("\"Name\"\t\"Structure\"\n\"acetic acid\"\t\"CC(=O)O\"\n\"broken\"\t\n", Files.readString(out.toPath()));
        List<String> messages = h.env.getMessages();
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("ERROR Failed to export row 2: ")), messages.toString());
        assertTrue(messages.contains("WARNING 1 values could not be exported"), messages.toString());

        TestHost h2 = new TestHost();
        addBrokenCompound(h2);
        h2.compounds.addRow(Map.of("cd_id", 5, "f_name", "number", "f_structure", 42));
        // Rows 4, 5 and 1: unreadable text, the number 42, and the only readable structure, so one
        // line, CCO, is written and 2 values are counted.
        ExportModel model2 = model(h2, 4, 5, 1);
        SingleFieldConfig smiles = TestHost.config(model2, FileFormats.SINGLE_FIELD_SMILES);
        smiles.setNamedField(new FieldFormat(new FieldReference(h2.structure.getId()), null));
        File out2 = dir.resolve("out.smiles").toFile();
        h2.run(model2, smiles, out2);
        assertEquals(List.of("CCO"), Files.readAllLines(out2.toPath()));
        assertTrue(h2.env.getMessages().contains("WARNING 2 values could not be exported"), h2.env.getMessages().toString());
    }

    @Test
    void cancelledExportStopsBeforeTheNextRecord(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        // With cancellation set before the run, only the header line is written and 0 records are
        // reported.
        h.env.setCancelled(true);
        ExportModel model = model(h, 1, 2, 3);
        DelineatedTextConfig csv = TestHost.config(model, FileFormats.DELINEATED_TEXT_CSV);
        TestHost.export(csv, h.name);
        File out = dir.resolve("out.csv").toFile();
        h.run(model, csv, out);
        assertEquals("\"Name\"\n", Files.readString(out.toPath()));
        assertTrue(h.env.getMessages().contains("INFO Export cancelled"), h.env.getMessages().toString());
        assertTrue(h.env.getMessages().contains("INFO Export completed: 0 records exported"));
    }

    @Test
    void exportersCheckTheirFitnessForEntitySourceAndConfig() {
        TestHost h = new TestHost();
        ExportModel model = model(h, 1);
        ExcelConfig xlsx = TestHost.config(model, FileFormats.EXCEL_POI);
        xlsx.setStructureFormat(ExcelStructureFormat.SMILES);
        xlsx.setStructureTextFormat("zz");
        // An unknown SMILES option is reported by validate() as a message instead of being thrown.
        assertEquals("Invalid structure format: Unknown smiles option: zz", model.getFileExporter(xlsx).validate(xlsx));

        FileExporter marvin = model.getFileExporter(TestHost.config(model, FileFormats.MARVIN_SDF));
        FileExporter single = model.getFileExporter(TestHost.config(model, FileFormats.SINGLE_FIELD_SMILES));
        // The molecule file exporter fits the compounds entity but not batches, and stops fitting
        // the source once its exported fields are only name and amount, without a structure.
        assertTrue(marvin.supports(h.compounds));
        assertFalse(marvin.supports(h.batches));
        assertTrue(single.supports(model.getDataSource()));
        assertFalse(single.supports(h.batches));
        model.getDataSource().setExportedFields(List.of(h.name, h.amount));
        assertFalse(marvin.supports(model.getDataSource()));
    }

    @Test
    void rdfRecordsCarryRegistryNumberAndSecondStructure(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        MemField reagent = h.compounds.addField("f_reagent", "Reagent", MemField.Type.TEXT)
                .setXAttribute(FileExporter.FIELD_MIME_TYPE_PROPERTY_NAME, FieldMimeType.STRUCTURE.getValue());
        h.compounds.addRow(Map.of("cd_id", 4, "f_name", "methane", "f_structure", "C", "f_reagent", "O"));
        // Row 5's reagent cannot be read; the error names record 5 and field Reagent, and both
        // records still get their $MFMT $MIREG lines.
        h.compounds.addRow(Map.of("cd_id", 5, "f_name", "ammonia", "f_structure", "N", "f_reagent", "not a structure!!"));
        ExportModel model = model(h, 4, 5);
        MarvinConfig rdf = TestHost.config(model, FileFormats.MARVIN_RDF);
        rdf.setNamedField(new FieldFormat(new FieldReference(h.structure.getId()), null));
        TestHost.export(rdf, h.name, reagent);
        File out = dir.resolve("out.rdf").toFile();
        h.run(model, rdf, out);
        String text = Files.readString(out.toPath());
        assertTrue(text.contains("$MFMT $MIREG 4\n"), text);
        assertTrue(text.contains("$MFMT $MIREG 5\n"), text);
        assertTrue(text.contains("$DTYPE Reagent\n$DATUM $MFMT\n"), text);
        assertTrue(h.env.getMessages().contains(
                "ERROR Cannot read the structure \"not a structure!!\" of record 5, field Reagent"), h.env.getMessages().toString());
    }

    @Test
    void configOfAnotherFormatLoadsWithTheCurrentFormatSettings(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportModel model = model(h, 1);
        DelineatedTextConfig csv = TestHost.config(model, FileFormats.DELINEATED_TEXT_CSV);
        TestHost.export(csv, h.mw);
        csv.setStructureFormat("cxsmiles");
        model.setExportConfig(csv);
        File saved = dir.resolve("csv.xml").toFile();
        model.serializeConfig(saved);

        DelineatedTextConfig txt = TestHost.config(model, FileFormats.DELINEATED_TEXT);
        model.setExportConfig(txt);
        // A missing file leaves the current config object in place.
        model.deserializeConfig(dir.resolve("missing.xml").toFile());
        assertSame(txt, model.getExportConfig());
        // A CSV config loaded while the TXT config is current keeps the TXT extension and tab
        // separator and drops the cxsmiles structure format; only the field list comes from the
        // file.
        model.deserializeConfig(saved);
        DelineatedTextConfig loaded = (DelineatedTextConfig) model.getExportConfig();
        assertEquals(FileFormats.DELINEATED_TEXT, loaded.getExtension());
        assertEquals('\t', loaded.getSeparator());
        assertNull(loaded.getStructureFormat());
        assertEquals(List.of(h.mw), List.copyOf(model.getExportConfigFields()));
    }
}
