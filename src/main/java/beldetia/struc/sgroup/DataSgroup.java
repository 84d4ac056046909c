/*
 * Holds a field name and its text, shown at an optional place. The text is split on newlines each
 * time a line count or a single line is asked for, so the count and the lines always agree.
 */
package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * Data attached to atoms (or to a group): lines of text shown at a place.
 */
public class DataSgroup extends Sgroup {

    private final String fieldName;
    private final String data;
    /**
     * Kept as given, not copied; getAbsoluteXY hands out copies, and a clone made by Sgroup.copy
     * shares this object with the original.
     */
    private final DPoint3 location;
    private final boolean absolute;

    /**
     * Creates a group holding the data text.
     *
     * @param fieldName the name of the data, e.g. pKa
     * @param location where the text goes: absolute, or relative to the atoms; null: not placed
     */
    public DataSgroup(Molecule parent, String fieldName, String data, DPoint3 location, boolean absolute) {
        super(parent);
        this.fieldName = fieldName;
        this.data = data;
        this.location = location;
        this.absolute = absolute;
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.DATA;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getData() {
        return data;
    }

    public DPoint3 getAbsoluteXY() {
        return location == null ? null : location.clone();
    }

    public boolean isAbsolutePlacement() {
        return absolute;
    }

    public int getDataLineCount() {
        // The -1 limit keeps trailing empty lines: "a\nb\n" counts 3 lines, the last one empty.
        // Null data throws NullPointerException.
        return data.split("\n", -1).length;
    }

    /**
     * Returns the number of lines to show, 0 = all.
     */
    public int getDisplayedLines() {
        return 0;
    }

    public String getLineOnScreen(int i) {
        // Uses the same split as getDataLineCount, so i runs from 0 to that count minus 1; outside
        // that range it throws ArrayIndexOutOfBoundsException.
        return data.split("\n", -1)[i];
    }

    /**
     * Returns the group the data belongs to, or null when it belongs to atoms.
     */
    public Sgroup getParentSgroup() {
        return null;
    }
}
