/*
 * Checks what the licence reports say when no licence is installed: the handler's text reports,
 * the list of available licences and its XML export, the support ZIP, and the log lines naming
 * where licences are looked for. Each test first clears the path property and the cached licences
 * of the shared LicenseHandler. The XML test also builds a licence, exports it and reads it back
 * with XMLReader to show that the export round-trips.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports about the installed licences, with none installed.
 */
class LicenseReportsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void noLicenceSources() {
        System.clearProperty(LicenseReader.JAVA_PROPERTY_PATH);
        LicenseHandler.getInstance().removeLicenses();
    }

    @Test
    void handlerReportListsNoLicence() {
        LicenseHandler handler = LicenseHandler.getInstance();
        // With no licence the full report is empty, while a query for a product returns a fixed
        // not-found sentence; the extra false argument does not change that.
        assertEquals("", handler.report());
        assertEquals("License is not found with the given condition.", handler.report("Reactor", null));
        assertEquals("License is not found with the given condition.", handler.report("Reactor", null, false));
    }

    @Test
    void providerListsNoLicenceAndExportsReadableXml() throws Exception {
        assertTrue(LicenseProvider.getAvailableLicenses().isEmpty());
        String empty = LicenseProvider.createLicenseXML();
        // Even with no licences the export is a document with its root element and note, but no
        // License element.
        assertTrue(empty.contains("<BeldeTia>") && empty.contains(License.NOTE) && !empty.contains("<License"), empty);

        // the export is read back as it was written (the remote licence cache relies on it)
        String until = LocalDate.now().plusMonths(6).toString();
        License licence = License.builder().setSoftware("Reactor").setLicenseTerm(License.LICENSE_TERM_ANNUAL)
                .setLicensee("Test & Co").setExpirationDate(until).setSupportExpirationDate(until)
                .setRestriction(License.SERVER_USE, License.SERVER_USE_ALLOWED).setSignature("c2lnbmF0dXJl").build();
        String xml = LicenseProvider.createLicenseXML(List.of(licence));
        assertEquals(List.of(licence), new XMLReader().readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void supportZipHoldsLogAndProperties() throws Exception {
        LicenseReportUserDataWriter writer = new LicenseReportUserDataWriter();
        writer.setTargetDirectory(dir.toString());
        // Writes the ZIP into the target folder, and the properties file it gathers into the ZIP
        // must not be left behind there.
        writer.generateReportFile();

        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dir.resolve(LicenseReportUserDataWriter.ZIP_FILE_NAME).toFile()))) {
            // Reads each entry in full before moving on; readAllBytes stops at the end of the
            // current entry.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Exactly two entries: the licence log, whose name has the suffix checked next, and the
        // properties file.
        assertEquals(2, entries.size(), entries.keySet().toString());
        assertTrue(entries.keySet().stream().anyMatch(n -> n.endsWith("-.beldetia-lic.log")), entries.keySet().toString());
        String properties = entries.entrySet().stream().filter(e -> e.getKey().endsWith(LicenseReportUserDataWriter.PROPERTY_FILE_NAME))
                .findFirst().orElseThrow().getValue();
        assertTrue(properties.startsWith("Beldetia version number:"), properties);
        // The properties start with a version line and state, ending with a newline, that no
        // licence file was found.
        assertTrue(properties.contains("License file was not found\n"), properties);
        assertFalse(dir.resolve(LicenseReportUserDataWriter.PROPERTY_FILE_NAME).toFile().exists());
    }

    @Test
    void infoLoggerNamesTheLicenceLocations() throws Exception {
        List<String> lines = new ArrayList<>();
        Handler collect = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage gives only the message with its parameters filled in, without
                // level or time, so lines can be compared exactly.
                lines.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(LicenseInfoLogger.class.getName());
        // Added to the class's own logger and removed in finally, because loggers live for the
        // whole JVM and would otherwise keep collecting in later tests.
        logger.addHandler(collect);
        try {
            LicenseInfoLogger.printLicenceFileInfo();
        } finally {
            logger.removeHandler(collect);
        }
        // Expected paths use the canonical form of the dot folder, as the logged lines must.
        String dotDir = DotfileUtil.getDotDir().getCanonicalPath();
        assertTrue(lines.contains("beldetia.license.url runtime property is not set"), lines.toString());
        assertTrue(lines.contains("license.cxl cannot be found at: " + dotDir + File.separator + "license.cxl"), lines.toString());
        assertTrue(lines.contains("Beldetia home: " + dotDir), lines.toString());
    }
}
