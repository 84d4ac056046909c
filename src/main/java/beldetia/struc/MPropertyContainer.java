/*
 * Insertion-ordered key/value store behind MoleculeGraph.properties. Setting an existing key
 * replaces its value but keeps its position.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule graph, kept in insertion order. Values are strings, molecules,
 * booleans or null ("no value").
 */
public class MPropertyContainer {

    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Returns the value, or null when absent.
     */
    public Object getObject(String key) {
        // Returns null both for a missing key and for a key stored with null.
        return map.get(key);
    }

    public void setObject(String key, Object value) {
        map.put(key, value);
    }

    public void setString(String key, String value) {
        map.put(key, value);
    }

    /**
     * Returns the keys in insertion order.
     */
    public String[] getKeys() {
        // A snapshot array: later changes to the container do not alter it.
        return map.keySet().toArray(new String[0]);
    }

    public void clear() {
        map.clear();
    }

    /**
     * Copies the entries of the other container into this one; molecule values are cloned.
     */
    void copyFrom(MPropertyContainer other) {
        // Existing keys are overwritten and keys missing from the other container stay. Only
        // molecule values are cloned, so the copies do not share molecules, while strings and
        // other values are shared.
        other.map.forEach((k, v) -> map.put(k, v instanceof Molecule m ? m.clone() : v));
    }
}
