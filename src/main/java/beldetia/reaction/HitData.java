package beldetia.reaction;

import java.util.Arrays;
import java.util.List;

/**
 * Contains the raw data of a substructure hit associated with a given reactant.
 */
class HitData {

    /**
     * Represents a map to exactly one target atom index.
     */
    static class Map2Atom {

        /**
         * A single map-to-target-atom pair. Both fields take part in equality, so the same atom
         * with two different maps gives two distinct pairs.
         */
        private final int map;
        private final int targetAtomIndex;

        /**
         * Creates a new instance.
         * @param map The map associated with the target atom.
         * @param targetAtomIndex The index of the target atom.
         */
        Map2Atom(int map, int targetAtomIndex) {
            this.map = map;
            this.targetAtomIndex = targetAtomIndex;
        }

        /**
         * Returns with the map associated with the target atom.
         * @return The map associated with the target atom.
         */
        int getMap() {
            return map;
        }

        /**
         * Returns with the index of the target atom.
         * @return the index of the target atom.
         */
        int getAtomIndex() {
            return targetAtomIndex;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps hashing consistent with
            // equality.
            return Arrays.hashCode(new int[] { targetAtomIndex, map });
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Map2Atom)) {
                return false;
            }
            Map2Atom other = (Map2Atom) obj;
            return (targetAtomIndex == other.targetAtomIndex)
                    && (map == other.map);
        }

        @Override
        public String toString() {
            return (targetAtomIndex + ":" + map);
        }
    }

    private final List<Map2Atom> map2Atoms;

    /**
     * Creates an empty instance.
     */
    HitData() {
        this(List.of());
    }

    /**
     * Creates a new instance from the given data. The input list is copied.
     * @param list the contents of this instance.
     */
    HitData(List<Map2Atom> list) {
        // List.copyOf rejects a null list or null elements and returns an unmodifiable list, so
        // later changes to the argument do not reach this instance.
        this.map2Atoms = List.copyOf(list);
    }

    /**
     * Returns with the size of this instance.
     * @return The size of this instance.
     */
    int size() {
        return map2Atoms.size();
    }

    /**
     * Returns with the map associated with the mapped atom.
     *
     * @param index The index of the mapped atom.
     * @return The map associated with the mapped atom.
     */
    int getMap(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return map2Atoms.get(index).getMap();
    }

    /**
     * Returns with the target atom index of the mapped atom.
     *
     * @param index The index of the mapped atom.
     * @return The target atom index.
     */
    int getAtomIndex(int index) {
        return map2Atoms.get(index).getAtomIndex();
    }

    /**
     * Returns with the specified map-atom pair.
     * @param index The index of the mapped atom.
     * @return The specified map-atom pair.
     */
    Map2Atom get(int index) {
        return map2Atoms.get(index);
    }

    @Override
    public int hashCode() {
        // Equality follows list order: the same pairs in a different order are not equal.
        return map2Atoms.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HitData)) {
            return false;
        }
        HitData other = (HitData) obj;
        return map2Atoms.equals(other.map2Atoms);
    }

    @Override
    public String toString() {
        return map2Atoms.toString();
    }
}
