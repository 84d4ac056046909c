/*
 * Turns a property of a molecule graph into text: a Molecule value is exported in mrv format, and
 * any other non-null value goes through toString.
 */
package beldetia.marvin.io;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads properties of molecule graphs as text.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /**
     * Returns a property of a molecule graph as text.
     *
     * @return the value as text (a molecule in mrv), or null when absent or the graph is null
     */
    public static String getPropertyString(MoleculeGraph g, String key) {
        if (g == null) {
            return null;
        }
        Object v = g.properties().getObject(key);
        try {
            return v instanceof Molecule m ? MolExporter.exportToFormat(m, "mrv") : v == null ? null : v.toString();
        } catch (IOException e) {
            // An export failure surfaces as an UncheckedIOException that keeps the original
            // IOException as its cause.
            throw new UncheckedIOException(e);
        }
    }
}
