package beldetia.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers to write directories into zip archives and to extract archives.
 */
public class ZipFileUtils {

    /**
     * Create a zip file compressing the content of the specified directory.
     * @param dir the directory to compress
     * @param output the output file
     * @param includeBaseDir true if the directory itself is included as archive
     *                       root entry
     */
    public static void zipDirectory(File dir, File output, boolean includeBaseDir) throws IOException {
        // The stream opened here is closed by the overload, because closing the ZipOutputStream
        // also closes it.
        zipDirectory(dir, new FileOutputStream(output), includeBaseDir);
    }

    /**
     * Write a zip file containing the compressed content of the specified directory.
     * @param dir the directory to compress
     * @param output the output stream to write the zip data
     * @param includeBaseDir true if the directory itself is included as archive
     *                       root entry
     */
    public static void zipDirectory(File dir, OutputStream output, boolean includeBaseDir) throws IOException {
        // With includeBaseDir, names are relative to the parent, so dir "/tmp/data" with file
        // "/tmp/data/a.txt" gives "data/a.txt"; otherwise it gives "a.txt".
        File baseDir = includeBaseDir ? dir.getAbsoluteFile().getParentFile() : dir;
        ZipOutputStream zos = new ZipOutputStream(output);
        try (Stream<Path> stream = Files.walk(dir.toPath())) {
            for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext();) {
                File file = iterator.next().toFile();
                // Only files get entries, so empty directories are not stored.
                if (file.isDirectory()) {
                    continue;
                }
                // Relativize and set correct file separator.
                // If we used File#getPath(), we would get a platform dependent
                // separator. In case of URI#getPath(), the separator is
                // always '/'.
                String relativeName = baseDir.toURI()
                    .relativize(file.toURI())
                    .getPath();
                ZipEntry entry = new ZipEntry(relativeName);
                entry.setTime(file.lastModified());
                zos.putNextEntry(entry);
                try (FileInputStream input = new FileInputStream(file)) {
                    input.transferTo(zos);
                }
            }
        }
        finally {
            // finish() writes the central directory; close() also closes the given output stream,
            // even one the caller passed in.
            zos.finish();
            zos.close();
        }
    }

    /**
     * Extract the content of the zip file to the specified directory.
     * @param zipFile the zip file to extract
     * @param destinationDir destination directory
     * @throws IOException
     */
    public static void unzip(File zipFile, File destinationDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                unzipEntry(zip.getInputStream(entry), entry, destinationDir);
            }
        }
    }

    /**
     * Extract the content of the zip stream to the specified destination.
     * @param zipStream the input stream containing the zip data
     * @param destinationDir the destination directory
     * @throws IOException
     */
    public static void unzip(InputStream zipStream, File destinationDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The ZipInputStream itself is the entry stream; reads stop at the end of the
                // current entry.
                unzipEntry(zip, entry, destinationDir);
            }
        }
    }

    private static void unzipEntry(InputStream input, ZipEntry entry, File destinationDir) throws IOException {
        File file = new File(destinationDir, entry.getName());
        // reject entries that would be extracted outside of the destination directory
        File baseDir = (destinationDir != null ? destinationDir : new File("")).getCanonicalFile();
        // Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name
        // parts, so "/dest2" does not count as inside "/dest".
        if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the destination directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
            mkdirs(file);
        }
        else {
            mkdirs(file.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                input.transferTo(fos);
            }
        }
        // getTime() is -1 when the entry has no time, and such times are not applied.
        if (entry.getTime() > 0) {
            file.setLastModified(entry.getTime());
        }
    }

    private static void mkdirs(File file) throws IOException {
        // mkdirs() also returns false when the directory already exists, so it only fails if the
        // directory is still missing.
        if (!file.mkdirs() && !file.exists()) {
            throw new IOException("Cannot create directory: " + file);
        }
    }

    /**
     * Return the name of all entries in the zip file.
     * @param zipFile the zip file to read
     * @return the list of entry names
     */
    public static List<String> getEntryNames(File zipFile) throws IOException {
        // Opened before the try, so the finally block always has an archive to close.
        ZipFile zip = new ZipFile(zipFile);
        List<String> entryNames = new ArrayList<>();
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                entryNames.add(entries.nextElement().getName());
            }
        }
        finally {
            zip.close();
        }
        return entryNames;
    }
}
