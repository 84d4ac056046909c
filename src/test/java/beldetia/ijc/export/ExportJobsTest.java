/*
 * Runs each export format end to end against an in-memory TestHost and checks the file it
 * produces. Each test wraps host records in a PlainExportDataSource, builds an ExportModel on it,
 * takes the model's default config for one FileFormats value, picks the exported fields with
 * TestHost.export, and passes model, config and target file to h.run. The output is read back with
 * a matching reader (plain text, a POI workbook or MolImporter) and compared with exact expected
 * content. The recorded phase events are compared with SUCCEEDED. The last test saves a config and
 * reloads it into a fresh model.
 */
package beldetia.ijc.export;

import beldetia.formats.MolImporter;
import beldetia.ijc.export.api.ExportConfigPersister;
import beldetia.ijc.export.api.ExportModel;
import beldetia.ijc.export.api.FileExporter;
import beldetia.ijc.export.api.PlainExportDataSource;
import beldetia.ijc.export.exporters.DelineatedTextExporter;
import beldetia.ijc.export.exporters.ExcelPOIExporter;
import beldetia.ijc.export.exporters.MarvinExporter;
import beldetia.ijc.export.exporters.SingleFieldExporter;
import beldetia.struc.Molecule;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.export.api.config.DelineatedTextConfig;
import com.beldetia.ijc.export.api.config.ExcelConfig;
import com.beldetia.ijc.export.api.config.ExcelStructureFormat;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.FieldFormat;
import com.beldetia.ijc.export.api.config.FileFormats;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.beldetia.ijc.export.helper.EmptyExportConfig;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each export job as the host runs it: a data source of the in-memory host, the model's default config of the
 * format, the exported fields, and the runner.
 */
class ExportJobsTest {

    /**
     * Phase events a successful run must record, in order. The failure tests in ExportRulesTest
     * expect the same shape, with phaseExportFailed in place of phaseExportSucceeded.
     */
    private static final List<String> SUCCEEDED = List.of("running", "phaseStartingExport", "phaseExportSucceeded",
            "phaseExportFinalized", "running");

    @Test
    void modelListsEachExporterWithTheDefaultConfigsOfItsFormats() {
        TestHost h = new TestHost();
        ExportModel model = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        Map<String, List<FileFormats>> formats = new TreeMap<>();
        // Groups the extensions of each exporter's default configs under the exporter's class
        // simple name. Because the lists keep the model's order, the comparison below also checks
        // the order of formats within each exporter.
        for (Map.Entry<FileExporter, ExportConfig[]> e : model.getFileExporters().entrySet()) {
            List<FileFormats> fs = new ArrayList<>();
            for (ExportConfig c : e.getValue()) {
                // Every default config must carry the data tree id of the source the model was
                // built on.
                assertEquals("dt_compounds", c.getDataTreeId());
                fs.add(c.getExtension());
            }
            formats.put(e.getKey().getClass().getSimpleName(), fs);
        }
        assertEquals(Map.of(
                ExcelPOIExporter.class.getSimpleName(), List.of(FileFormats.EXCEL_POI),
                MarvinExporter.class.getSimpleName(), List.of(FileFormats.MARVIN_SDF, FileFormats.MARVIN_RDF, FileFormats.MARVIN_MRV),
                DelineatedTextExporter.class.getSimpleName(), List.of(FileFormats.DELINEATED_TEXT_CSV, FileFormats.DELINEATED_TEXT),
                SingleFieldExporter.class.getSimpleName(), List.of(FileFormats.SINGLE_FIELD_SMILES, FileFormats.SINGLE_FIELD_SMARTS,
                        FileFormats.SINGLE_FIELD_CXSMILES, FileFormats.SINGLE_FIELD_CXSMARTS, FileFormats.SINGLE_FIELD_CXON,
                        FileFormats.SINGLE_FIELD_INCHI)), formats);
        // the registry probe finds no spreadsheet add-in
        assertEquals(ExcelStructureFormat.EMF, TestHost.<ExcelConfig>config(model, FileFormats.EXCEL_POI).getStructureFormat());
        assertEquals("Comma separated values (*.csv)", TestHost.config(model, FileFormats.DELINEATED_TEXT_CSV).getDescription());
    }

    @Test
    void csvExportWritesHeaderAndOneLinePerDetailRow(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportModel model = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        DelineatedTextConfig csv = TestHost.config(model, FileFormats.DELINEATED_TEXT_CSV);
        // The order of the fields given here sets the column order of the output.
        TestHost.export(csv, h.name, h.mw, h.added, h.structure, h.tags, h.amount);
        File out = dir.resolve("out.csv").toFile();
        h.run(model, csv, out);

        assertEquals(SUCCEEDED, h.events);
        // The count is of records (ids 1, 2 and 3), not of the four data lines below, since
        // ethanol's two batches belong to one record.
        assertTrue(h.env.getMessages().contains("INFO Export completed: 3 records exported"), h.env.getMessages().toString());
        assertTrue(h.env.isFinished());
        // The expected date text uses the JVM default locale's medium date-time format, so the
        // assertion holds under any default locale.
        String added = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(TestHost.ADDED);
        // Every value is quoted, and a missing value is an empty unquoted field. Ethanol's master
        // values are repeated on each of its two batch lines. The two Tags values are joined by a
        // comma inside one quoted field. Acetic acid has no batch, so it still gets one line, with
        // empty Tags and Amount.
        assertEquals("\"Name\",\"MW\",\"Added\",\"Structure\",\"Tags\",\"Amount\"\n"
                + "\"ethanol\",\"46.07\",\"" + added + "\",\"CCO\",\"solvent,polar\",\"2.5\"\n"
                + "\"ethanol\",\"46.07\",\"" + added + "\",\"CCO\",\"solvent,polar\",\"0.75\"\n"
                + "\"benzene\",\"78.11\",,\"C1=CC=CC=C1\",\"aromatic\",\"10.0\"\n"
                + "\"acetic acid\",\"60.05\",,\"CC(=O)O\",,\n", Files.readString(out.toPath()));
    }

    @Test
    void xlsxExportWritesSheetOfDataTreeWithTypedCellsAndDetailRows(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportModel model = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        ExcelConfig xlsx = TestHost.config(model, FileFormats.EXCEL_POI);
        // validate returns null when the config is acceptable. ExportRulesTest shows it returns an
        // error text otherwise.
        assertNull(model.getFileExporter(xlsx).validate(xlsx));
        TestHost.export(xlsx, h.name, h.mw, h.added, h.structure, h.tags, h.link, h.amount);
        File out = dir.resolve("out.xlsx").toFile();
        h.run(model, xlsx, out);

        assertEquals(SUCCEEDED, h.events);
        try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
            Sheet sheet = wb.getSheet("Compound list");
            // Columns follow the export order: 0 Name, 1 MW, 2 Added, 3 Structure, 4 Tags, 5 Link,
            // 6 Amount.
            assertEquals(List.of("Name", "MW", "Added", "Structure", "Tags", "Link", "Amount"), texts(sheet.getRow(0)));
            Row ethanol = sheet.getRow(1);
            assertEquals("ethanol", ethanol.getCell(0).getStringCellValue());
            assertEquals(46.07, ethanol.getCell(1).getNumericCellValue());
            assertEquals(TestHost.ADDED, ethanol.getCell(2).getDateCellValue());
            // In a cell, multiple Tags values are joined by a line break rather than the comma
            // used in CSV.
            assertEquals("solvent\npolar", ethanol.getCell(4).getStringCellValue());
            // The hyperlink address keeps the space percent-encoded.
            assertEquals("http://example.com/a%20b", ethanol.getCell(5).getHyperlink().getAddress());
            assertEquals(2.5, ethanol.getCell(6).getNumericCellValue());
            // the second batch of ethanol gets a row of its own, the master values are not repeated
            assertNull(sheet.getRow(2).getCell(0));
            assertEquals(0.75, sheet.getRow(2).getCell(6).getNumericCellValue());
            assertEquals("benzene", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("acetic acid", sheet.getRow(4).getCell(0).getStringCellValue());
            // MW stays a numeric cell, not text, on the last record as well.
            assertEquals(CellType.NUMERIC, sheet.getRow(4).getCell(1).getCellType());
            // getLastRowNum is zero-based, so 4 means five rows: the header, ethanol, ethanol's
            // second batch, benzene and acetic acid.
            assertEquals(4, sheet.getLastRowNum());
            // structures as EMF pictures (the default) in their column, one on the first row of each record
            List<String> pictures = new ArrayList<>();
            for (XSSFShape shape : ((XSSFSheet) sheet).getDrawingPatriarch().getShapes()) {
                XSSFPicture p = (XSSFPicture) shape;
                byte[] emf = p.getPictureData().getData();
                // Bytes 40 to 43 of an EMF header hold the " EMF" signature, so this checks that
                // each picture holds EMF data.
                assertEquals(" EMF", new String(emf, 40, 4, StandardCharsets.US_ASCII));
                pictures.add(p.getClientAnchor().getCol1() + "," + p.getClientAnchor().getRow1());
            }
            // Anchors read as "column,row". Column 3 is Structure, and rows 1, 3 and 4 are the
            // first rows of ethanol, benzene and acetic acid. Row 2, ethanol's second batch, gets
            // no picture.
            assertEquals(List.of("3,1", "3,3", "3,4"), pictures);
        }
    }

    /**
     * Reads every cell as a string. It is only usable on all-text rows such as the header, because
     * POI throws when getStringCellValue is called on a numeric cell.
     */
    private static List<String> texts(Row row) {
        List<String> l = new ArrayList<>();
        row.forEach(c -> l.add(c.getStringCellValue()));
        return l;
    }

    @Test
    void sdfExportWritesOneMoleculePerDetailRowWithTheFieldsAsProperties(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportModel model = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        MarvinConfig sdf = TestHost.config(model, FileFormats.MARVIN_SDF);
        // The structure becomes the molecule itself, not a property. It is therefore set as the
        // named field and left out of the exported fields below.
        sdf.setNamedField(new FieldFormat(new FieldReference(h.structure.getId()), null));
        TestHost.export(sdf, h.name, h.mw, h.tags, h.amount);
        File out = dir.resolve("out.sdf").toFile();
        h.run(model, sdf, out);

        assertEquals(SUCCEEDED, h.events);
        List<String> records = new ArrayList<>();
        try (MolImporter mi = new MolImporter(out.getPath())) {
            // read returns null at end of file, which ends the loop.
            for (Molecule m; (m = mi.read()) != null; ) {
                // structures given as SMILES get 2D coordinates
                assertEquals(2, m.getDim());
                // The atom counts 3, 6 and 4 are the heavy atoms of CCO, the benzene ring and
                // CC(=O)O. The detail field appears under the property name "Batches.Amount".
                // Acetic acid has no Tags or Amount, so both read as null.
                records.add(m.getAtomCount() + " " + m.getPropertyObject("Name") + " " + m.getPropertyObject("MW") + " "
                        + m.getPropertyObject("Tags") + " " + m.getPropertyObject("Batches.Amount"));
            }
        }
        assertEquals(List.of("3 ethanol 46.07 solvent\npolar 2.5", "3 ethanol 46.07 solvent\npolar 0.75",
                "6 benzene 78.11 aromatic 10.0", "4 acetic acid 60.05 null null"), records);
    }

    @Test
    void smilesExportOfVertexSourceWritesOneLinePerRecordInIdOrder(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        // The source is built from the root vertex and an explicit id list. Output follows that
        // list (3, 1, 2), not ascending ids: acetic acid, ethanol, benzene.
        ExportModel model = new ExportModel(
                PlainExportDataSource.create(h.tree.getRootVertex(), h.allFields(), List.of(3, 1, 2), null));
        SingleFieldConfig smiles = TestHost.config(model, FileFormats.SINGLE_FIELD_SMILES);
        smiles.setNamedField(new FieldFormat(new FieldReference(h.structure.getId()), null));
        File out = dir.resolve("out.smiles").toFile();
        h.run(model, smiles, out);

        assertEquals(SUCCEEDED, h.events);
        // One line per record, with no header and no detail rows, since only the structure is
        // written.
        assertEquals(List.of("CC(=O)O", "CCO", "C1=CC=CC=C1"), Files.readAllLines(out.toPath()));
    }

    @Test
    void savedConfigLoadsIntoANewModelWithItsFieldsAndOptions(@TempDir Path dir) throws Exception {
        TestHost h = new TestHost();
        ExportModel model = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        DelineatedTextConfig csv = TestHost.config(model, FileFormats.DELINEATED_TEXT_CSV);
        TestHost.export(csv, h.name, h.structure);
        // A non-default charset and structure format make the reloaded config distinguishable from
        // a fresh default.
        csv.setCharset(StandardCharsets.ISO_8859_1);
        csv.setStructureFormat("cxsmiles");
        model.setExportConfig(csv);
        File saved = dir.resolve("csv.xml").toFile();
        // serializeConfig writes the model's current config, which is why setExportConfig must be
        // called first.
        model.serializeConfig(saved);

        ExportModel next = new ExportModel(PlainExportDataSource.create(h.resultSet(1, 2, 3), h.allFields()));
        // The new model is given a current config of the same format. deserializeConfig then
        // replaces it, as the cast of getExportConfig below relies on.
        next.setExportConfig(TestHost.config(next, FileFormats.DELINEATED_TEXT_CSV));
        next.deserializeConfig(saved);
        DelineatedTextConfig loaded = (DelineatedTextConfig) next.getExportConfig();
        assertEquals(List.of(h.name, h.structure), new ArrayList<>(next.getExportConfigFields()));
        assertEquals(StandardCharsets.ISO_8859_1, loaded.getCharset());
        assertEquals("cxsmiles", loaded.getStructureFormat());
        // The separator was never set, so the comma comes from the CSV format's default.
        assertEquals(',', loaded.getSeparator());

        // any saved config reads as an EmptyExportConfig with the shared settings
        ExportConfig empty = ExportConfigPersister.deserialize(null, saved);
        assertInstanceOf(EmptyExportConfig.class, empty);
        assertEquals(FileFormats.DELINEATED_TEXT_CSV, empty.getExtension());
        assertEquals(List.of(h.name.getId(), h.structure.getId()),
                empty.getExportedFields().stream().map(FieldReference::getFieldId).collect(Collectors.toList()));
    }
}
