package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFileUtilsTest {

    @TempDir
    Path tmp;

    @Test
    void directoryIsZippedAndUnzipped() throws IOException {
        Path data = Files.createDirectories(tmp.resolve("data/sub"));
        Files.writeString(data.resolve("b.txt"), "inner");
        Files.writeString(data.getParent().resolve("a.txt"), "outer");
        File zip = tmp.resolve("data.zip").toFile();

        ZipFileUtils.zipDirectory(data.getParent().toFile(), zip, true);
        assertEquals(List.of("data/a.txt", "data/sub/b.txt"),
                ZipFileUtils.getEntryNames(zip).stream().sorted().toList());

        File out = tmp.resolve("out").toFile();
        ZipFileUtils.unzip(zip, out);
        assertEquals("inner", Files.readString(out.toPath().resolve("data/sub/b.txt")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipFileUtils.zipDirectory(data.getParent().toFile(), bytes, false);
        File out2 = tmp.resolve("out2").toFile();
        ZipFileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), out2);
        assertEquals("outer", Files.readString(out2.toPath().resolve("a.txt")));
    }

    @Test
    void entryLeavingTheDestinationIsRefused() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
        }
        File dest = Files.createDirectories(tmp.resolve("dest")).toFile();
        assertThrows(IOException.class, () -> ZipFileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest));
        assertFalse(tmp.resolve("evil.txt").toFile().exists());
    }
}
