/*
 * Exercises the shared LicenseHandler singleton when no signed licence exists: the refusal
 * messages, a made-up file, a file breaking the schema, the built-in grants and
 * runWithoutAnyLicense. The handler is one instance for the whole JVM, so noLicenceSources runs
 * both before and after each test. It clears the path property and drops cached licences so
 * nothing leaks between tests. Licence files are written to a temp folder and named through the
 * LicenseReader.JAVA_PROPERTY_PATH system property.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence checks without a valid licence (user.home is a temporary folder, see pom.xml).
 */
class LicenseCheckTest {

    @TempDir
    Path dir;

    /**
     * The same instance serves every test, which is why its cached state is reset explicitly
     * around each one.
     */
    private final LicenseHandler handler = LicenseHandler.getInstance();

    @BeforeEach
    @AfterEach
    void noLicenceSources() {
        System.clearProperty(LicenseReader.JAVA_PROPERTY_PATH);
        handler.removeLicenses();
    }

    /** A licence file that looks right but was not signed by the licence server. */
    static String madeUpLicence() {
        // Six months ahead keeps the file's dates current, so its dates are not why it is refused.
        String until = LocalDate.now().plusMonths(6).toString();
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <BeldeTia>
                  <License>
                    <Field Name="Software" Value="Reactor"/>
                    <Field Name="License Term" Value="Annual"/>
                    <Field Name="Licensee" Value="Test"/>
                    <Field Name="Expiration Date" Value="%s"/>
                    <Field Name="Support Expiration Date" Value="%s"/>
                    <Signature Value="MCwCFFsGxo3Qm0aHt4o0uYfVqg3pKc5AAhQ2a8wz3bZ7j6n5UtCk8mFqv1Yc2w=="/>
                  </License>
                </BeldeTia>
                """.formatted(until, until);
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void checkWithoutAnyLicenceIsRefused() {
        // With nothing configured, the message begins with the no-file text followed by the
        // product line, and the exception reports the product it was checking.
        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense("Reactor"));
        assertTrue(e.getMessage().startsWith("No license file was found.\nProduct name: Reactor\n"), e.getMessage());
        assertEquals("Reactor", e.getProduct());
        assertFalse(handler.isLicensed("Reactor"));
    }

    @Test
    void madeUpLicenceFileIsRefused() throws Exception {
        Path file = write("license.cxl", madeUpLicence());
        System.setProperty(LicenseReader.JAVA_PROPERTY_PATH, file.toString());

        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense("Reactor"));
        // Now a file is found but holds no valid licence, so the message changes and names the
        // file by its canonical path, which can differ from the temp path when links are involved.
        assertTrue(e.getMessage().startsWith("No valid license has been found.\n"), e.getMessage());
        assertTrue(e.getMessage().contains("Licenses are read from: ") && e.getMessage().contains(file.toFile().getCanonicalPath()),
                e.getMessage());
        // The refused licence is not offered as available either.
        assertTrue(LicenseProvider.getAvailableLicenses("Reactor").isEmpty());
    }

    @Test
    void licenceFileBreakingTheSchemaIsRefused() throws Exception {
        // An unknown element before the signature breaks the schema; the handler reports this as
        // not well-formed, with the given path unchanged in the message.
        String broken = madeUpLicence().replace("<Signature", "<Unknown/><Signature");
        String path = write("broken.cxl", broken).toString();

        LicenseProcessingException e = assertThrows(LicenseProcessingException.class, () -> handler.setLicenseFile(path));
        assertEquals("The license is not a well-formed xml: " + path, e.getMessage());
        // A refused file leaves nothing licensed.
        assertFalse(handler.isLicensed("Reactor"));

        String missing = dir.resolve("missing.cxl").toString();
        // A path to no file gets a message of its own.
        e = assertThrows(LicenseProcessingException.class, () -> handler.setLicenseFile(missing));
        assertEquals("License is not found: " + missing, e.getMessage());
    }

    @Test
    void builtInGrantsHoldOnlyInNamedEnvironments() {
        Map<String, Set<String>> environmentsByProduct = new HashMap<>();
        // convert calls back once for each product and environment pair that the built-in licence
        // grants, and the map collects the environments per product.
        LicenseConverter.createRuleset().convert(License.ALWAYS_GRANTED_LICENSE, (license, env, product) ->
                environmentsByProduct.computeIfAbsent(product, p -> new HashSet<>()).add(env));

        // only the built-in licence itself is granted everywhere; everything else needs its environment
        environmentsByProduct.forEach((product, envs) -> {
            if (product.equals(License.ALWAYS_GRANTED_SOFTWARE)) {
                // The built-in software itself must appear with null as its only environment,
                // which the inline comment above reads as granted everywhere.
                assertEquals(Collections.singleton(null), envs);
            } else {
                // Every other product needs a named environment; a null or empty one would grant
                // it everywhere.
                assertFalse(envs.contains(null) || envs.contains(""), product + " " + envs);
            }
        });
        // The product checked elsewhere must be among the granted products, yet the handler still
        // refuses it here.
        assertFalse(environmentsByProduct.getOrDefault("Reactor", Set.of()).isEmpty());
        assertTrue(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE));
        assertFalse(handler.isLicensed("Reactor"));
    }

    @Test
    @SuppressWarnings("removal")
    void runWithoutAnyLicenceKeepsBuiltInGrantsAndDoesNotRefresh() throws Exception {
        Path file = write("license.cxl", madeUpLicence());
        AtomicBoolean ran = new AtomicBoolean();
        // runWithoutAnyLicense is marked for removal, hence the suppression; inside it only
        // built-in grants count, and licence sources are not re-read.
        handler.runWithoutAnyLicense(() -> {
            // a licence source appearing now is not read: the check fails without a refresh
            System.setProperty(LicenseReader.JAVA_PROPERTY_PATH, file.toString());
            assertTrue(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE));
            LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense("Reactor"));
            assertTrue(e.getMessage().startsWith("No license file was found."), e.getMessage());
            ran.set(true);
        });
        // Proves the action actually ran, since its assertions would go unnoticed if it were
        // skipped.
        assertTrue(ran.get());

        // refresh is back, even when the action throws
        assertThrows(IllegalStateException.class, () -> handler.runWithoutAnyLicense(() -> {
            throw new IllegalStateException();
        }));
        // The property set inside the action is still set; dropping cached licences makes the
        // handler read that file, so the message now reports an invalid licence instead of a
        // missing file.
        handler.removeLicenses();
        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense("Reactor"));
        assertTrue(e.getMessage().startsWith("No valid license has been found."), e.getMessage());
    }
}
