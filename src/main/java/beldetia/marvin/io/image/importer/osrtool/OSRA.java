/*
 * Runs the local OSRA program to turn an image into SDF text. Whether it is installed is checked
 * once, by running it with --version or by finding the executable in the directory named by the
 * OSRA environment variable, and cached. readSDFFromStream copies the image to a temporary file
 * and readSDFFromFile runs OSRA on it, returning its standard output or an empty array on any
 * non-zero exit or when OSRA is absent. Standard error is copied to System.err by a separate
 * thread while the output is read.
 */
package beldetia.marvin.io.image.importer.osrtool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Functions to use osra (Optical Structure Recognition Application).
 */
public class OSRA {

    private final static System.Logger logger = System.getLogger(OSRA.class.getName());

    private static String OSRA_EXECUTABLE;

    /**
     * Split on whitespace into separate arguments, whether OSRA runs from the PATH or from the
     * OSRA directory.
     */
    private static final String OSRA_PARAMETERS = "-ep -f sdf";

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    static {
        String os = System.getProperty("os.name");

        // On Windows the launcher is a batch file, so the name differs from other systems.
        if (os.startsWith("Windows")) {
            OSRA_EXECUTABLE = "osra.bat";
        } else {
            OSRA_EXECUTABLE = "osra";
        }
    }

    public static boolean isAvailable() {
        // The nested holder class defers the check to the first call and keeps its result for the
        // rest of the run.
        class Holder {
            static final boolean available = checkIfAvailable();
        }

        return Holder.available;
    }

    private static boolean checkIfAvailable() {
        boolean available = false;
        Process p = null;

        try {
            p = Runtime.getRuntime().exec(OSRA_EXECUTABLE + " --version");
        } catch (IOException e) {
            logger.log(System.Logger.Level.ERROR, "OSRA.isAvailable", e);
        }

        try {
            if (p != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String line;

                // Reading stops at the first output line mentioning "osra", in any case.
                while (!available && (line = reader.readLine()) != null) {
                    if (line.toLowerCase().contains("osra")) {
                        available = true;
                    }
                }

                // A zero exit code is also required, so a program that prints the name but fails
                // is not accepted.
                available &= 0 == p.waitFor();
            }
        } catch (IOException | InterruptedException e) {
            available = false;
        }

        // Only checks that the executable file exists in that directory; a trailing slash or
        // separator in the variable is not doubled.
        if (!available) { // fall back to the directory given in the OSRA variable
            String osraEnvVar = System.getenv("OSRA");

            if (osraEnvVar != null) {
                File f = new File(osraEnvVar + (osraEnvVar.endsWith("/") || osraEnvVar.endsWith(
                        FILE_SEPARATOR) ? "" : "/") + OSRA_EXECUTABLE);
                available = f.exists();
            }
        }

        return available;
    }

    /**
     * Reads from the specified stream and returns output of osra
     */
    public static byte[] readSDFFromStream(InputStream stream) throws IOException {
        if (!isAvailable()) {
            return new byte[0];
        }

        File f = File.createTempFile("beldetia", ".tmp");
        f.deleteOnExit();
        BufferedOutputStream tempFileStream = new BufferedOutputStream(new FileOutputStream(f));
        BufferedInputStream wrappedStream = new BufferedInputStream(stream);

        // The caller's stream is marked so it can be reset after copying, letting the same stream
        // be read again.
        if (stream.markSupported()) {
            stream.mark(Integer.MAX_VALUE);
        }

        byte[] buffer = new byte[256];
        int bytesRead;

        while ((bytesRead = wrappedStream.read(buffer)) != -1) {
            tempFileStream.write(buffer, 0, bytesRead);
        }

        tempFileStream.flush();
        // The file must be closed so all bytes are written before OSRA reads it.
        tempFileStream.close();

        if (stream.markSupported()) {
            stream.reset();
        }

        try {
            return readSDFFromFile(f);
        } catch (InterruptedException e) {
            return new byte[0];
        }
    }

    /**
     * Reads structure recognize from image file
     */
    public static byte[] readSDFFromFile(File file) throws IOException, InterruptedException {
        if (file == null || !file.exists() || !isAvailable()) {
            return new byte[0];
        }

        BufferedReader processOutputStreamReader = null;
        Process process = null;

        try {
            String OSRAEnvVar = System.getenv("OSRA");

            // With no OSRA variable the executable is looked up on the PATH, so the check in
            // isAvailable and this branch rely on the same program name.
            if (OSRAEnvVar == null || OSRAEnvVar.isEmpty()) {
                // use the global install; the file path is one argument, even with spaces
                process = Runtime.getRuntime().exec(getOsraWithParamsAsArray(OSRA_EXECUTABLE, file));
            } else {
                File path = new File(OSRAEnvVar);

                if (path.exists()) { // check the OSRA=/path/to/osra
                    // Runs with the full current environment and with the OSRA directory as
                    // working directory; if that directory does not exist, no process starts and
                    // an empty array is returned.
                    process = Runtime.getRuntime().exec(getOsraWithParamsAsArray(
                            path.getAbsolutePath() + FILE_SEPARATOR + OSRA_EXECUTABLE, file),
                            getEnvironment(), path);
                }
            }

            if (process == null) {
                return new byte[0];
            }

            // Draining standard error on its own thread keeps OSRA from stalling on a full error
            // pipe while standard output is read here.
            startErrorReaderThread(process.getErrorStream());
            final StringBuilder sdf = new StringBuilder();
            processOutputStreamReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = processOutputStreamReader.readLine()) != null) {
                sdf.append(line);
                sdf.append("\n");
            }

            // Waited for after all output is read; a non-zero exit code discards the collected
            // SDF.
            final int retval = process.waitFor();

            if (retval == 0) {
                return sdf.toString().getBytes();
            } else {
                return new byte[0];
            }
        } finally {
            if (processOutputStreamReader != null) {
                processOutputStreamReader.close();
            }
        }
    }

    /**
     * Rebuilds the environment as "KEY=value" strings, the form Runtime.exec expects.
     */
    private static String[] getEnvironment() {
        Map<String, String> env = System.getenv();
        String[] ret = new String[env.size()];
        int i = 0;

        for (String key : env.keySet()) {
            ret[i++] = key + "=" + env.get(key);
        }

        return ret;
    }

    /**
     * Builds, for example, ["/opt/osra/osra", "-ep", "-f", "sdf", "/tmp/beldetia1.tmp"].
     */
    private static String[] getOsraWithParamsAsArray(String executable, File inputFile) {
        ArrayList<String> args = new ArrayList<>();
        String[] retTypeHolder = new String[0];
        args.add(executable);
        // Splitting on whitespace gives each option its own argument, while the file path stays
        // one argument even if it contains spaces.
        Collections.addAll(args, OSRA_PARAMETERS.split("\\s"));
        args.add(inputFile.getAbsolutePath());
        return args.toArray(retTypeHolder);
    }

    private static void startErrorReaderThread(InputStream errorStream) {
        new Thread(() -> {
            BufferedReader errorStreamReader = null;

            try {
                errorStreamReader = new BufferedReader(new InputStreamReader(errorStream));
                String line;

                while ((line = errorStreamReader.readLine()) != null) {
                    System.err.println(line);
                }
            } catch (IOException e) {
                logger.log(System.Logger.Level.ERROR, "OSRA.run", e);
            } finally {
                if (errorStreamReader != null) {
                    try {
                        errorStreamReader.close();
                    } catch (IOException e) {
                        logger.log(System.Logger.Level.ERROR, "OSRA.run", e);
                    }
                }
            }
        }).start();
    }
}
