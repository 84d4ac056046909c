/*
 * Builds a zip archive in a target directory that holds the license files and license log named by
 * the report data, plus a temporary text file containing that data's string form.
 * generateReportFile writes the property file first, then appends the log and property-file paths
 * to the file list. readFiles loads each path as a URL, or else as a local file, into a map from a
 * sanitized entry name to UTF-8 text. writeFilesToZipFile turns each map entry into one zip entry,
 * and the property file is deleted afterwards. Output paths follow the dot directory unless
 * setTargetDirectory changes them.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A class that aggregates all the files to be sent to deal with license problems.
 */

public class LicenseReportUserDataWriter {
    private static final Logger generalLogger = Logger.getLogger("cxl.license.general");

    public static final String ZIP_FILE_NAME = "beldetia_license_data.zip";
    public static final String PROPERTY_FILE_NAME = "license_properties.txt";

    private final LicenseReportUserData reportUserData = new LicenseReportUserData();
    /**
     * Output paths are computed once at construction from the dot directory and are only
     * recomputed by setTargetDirectory.
     */
    private String targetDirectory = DotfileUtil.getDotDir().getAbsolutePath();
    private String dataFileName = targetDirectory + File.separator + ZIP_FILE_NAME;
    private String licPropertiesFile = targetDirectory + File.separator + PROPERTY_FILE_NAME;

    /**
     * Rebuilds both derived paths, so assigning the directory field alone would leave the zip and
     * property file in the old place; "/tmp" gives "/tmp" + separator +
     * "beldetia_license_data.zip".
     */
    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
        this.dataFileName = targetDirectory + File.separator + ZIP_FILE_NAME;
        this.licPropertiesFile = targetDirectory + File.separator + PROPERTY_FILE_NAME;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    public void generateReportFile() throws IOException {
        File logFile = reportUserData.getUserData().getLicenseLogFile();
        List<String> filesToWrite = reportUserData.getUserData().getLicenseFiles();
        // The property file is written before the log and property paths are added, so its "not
        // found" notes reflect only the license files returned by getLicenseFiles.
        File propertyFile = createPropertyFile(filesToWrite, logFile);
        if (logFile != null) {
            filesToWrite.add(logFile.getAbsolutePath());
        }
        filesToWrite.add(propertyFile.getAbsolutePath());

        writeFilesToZipFile(filesToWrite);
        // Removed once zipped; deleteOnExit in createPropertyFile is the backup when zipping
        // throws first.
        propertyFile.delete();
    }

    private void writeFilesToZipFile(List<String> filesToWrite) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(dataFileName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Every file is read fully into memory before the first entry is written, and read
            // failures come back as entry text rather than exceptions, so the archive is produced
            // even when some inputs are missing.
            Map<String, String> files = readFiles(filesToWrite);
            for (Map.Entry<String, String> e : files.entrySet()) {
                // Entries store decoded text re-encoded as UTF-8, with each line ending in "\n",
                // not the original file bytes.
                addToZip(zos, new ByteArrayInputStream(e.getValue().getBytes(StandardCharsets.UTF_8)), e.getKey());
            }
        }
    }

    private void addToZip(ZipOutputStream zos, InputStream in, String name)
            throws IOException {
        // Entries are closed one at a time; calling putNextEntry for the next file closes none of
        // the previous content's stream.
        zos.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read reports end of stream with -1.
        while ((length = in.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
        }
        zos.closeEntry();
    }

    private Map<String, String> readFiles(List<String> files) {
        Map<String, String> map = new HashMap<>(files.size());
        for (String path : files) {
            InputStream fin = null;
            StringBuilder fileContentOrError = new StringBuilder();
            try {
                try {
                    // A plain path such as "/home/u/lic.xml" has no URL scheme, so this throws
                    // MalformedURLException and the code falls back to opening it as a file.
                    URL url = new URL(path);
                    fin = url.openConnection().getInputStream();
                } catch (MalformedURLException mfe) {
                    try {
                        fin = new FileInputStream(path);
                    } catch (FileNotFoundException nfe) {
                        // A missing file becomes an entry whose content is this message, so the
                        // archive still records that the path was tried.
                        fileContentOrError.append("File not found: ").append(nfe.getMessage());
                        generalLogger.log(Level.INFO, nfe, () -> "File not found.");
                    }
                }
                if (fin != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null) {
                        fileContentOrError.append(line).append("\n");
                    }
                    fin.close();
                }
            } catch (SecurityException sex) {
                fileContentOrError.append("Can't read file because of permission problems: ").append(sex.getMessage());
                generalLogger.log(Level.INFO, sex, () -> "Can't read file because of permission problems.");
            } catch (IOException e) {
                fileContentOrError.append("Can't read file: ").append(e.getMessage());
                generalLogger.log(Level.INFO, e, () -> "Can't read file.");
            }
            // Every character other than letters, digits, underscore and dot becomes "-", so
            // "/tmp/a b.lic" is stored as "-tmp-a-b.lic"; two paths that map to the same name keep
            // only the later content.
            map.put(path.replaceAll("[^a-zA-Z0-9_.]", "-"), fileContentOrError.toString());
        }
        return map;
    }

    /**
     * Writes the report data's toString, then adds a note when there are no license files or when
     * no log file was given; the file is returned so it can be zipped.
     */
    private File createPropertyFile(List<String> filesToWrite, File logFile) throws IOException {
        File propertyFile = new File(licPropertiesFile);
        propertyFile.deleteOnExit();
        Writer writer = new FileWriter(propertyFile);
        writer.write(reportUserData.toString());
        if (filesToWrite.isEmpty()) {
            writer.write("License file was not found\n");
        }
        if (logFile == null) {
            writer.write("Logfile was not found\n");
        }
        writer.close();
        return propertyFile;
    }
}
