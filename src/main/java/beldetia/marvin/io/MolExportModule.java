/*
 * Holds the option string shared by every export module, along with the helpers that interpret it.
 * open stores the options, and hasOption, checkOptions, convertHydrogens and preconvert all read
 * them. open must therefore run before convert for an export's options to apply. preconvert is the
 * usual first step of a conversion: it applies the H/-H hydrogen option and always returns a
 * molecule object other than the caller's.
 */
package beldetia.marvin.io;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.CdkConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

/**
 * Base of export modules. Use: {@link #open} (header), {@link #convert} for each record, then
 * {@link #close()} (footer). Generic options: "H" adds explicit hydrogens, "-H" makes them
 * implicit.
 */
public abstract class MolExportModule {

    /** Buffer reused by text modules for each record. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /** Options of the export, separated by commas. */
    protected String options = "";

    /**
     * Starts an export.
     * @param props display properties, or null
     * @return the header, or null
     * @throws IllegalArgumentException for a bad option
     */
    public Object open(String opts, MPropertyContainer props) throws MolExportException {
        // A null option string is stored as empty, so the split calls below never see null.
        options = opts == null ? "" : opts;
        return null;
    }

    /**
     * Converts a molecule to one record of the output.
     *
     * @return one record: a String for text formats, a byte array for binary ones
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Ends the export.
     * @return the footer, or null
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Returns the format that the module writes when fmt is asked for.
     *
     * @return the name of the format actually written
     */
    public String modifyFormat(String fmt) {
        return fmt;
    }

    /**
     * Adds the descriptors of the named generic options (separated by spaces) to the list.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        // Names other than H and -H are skipped without error, so a subclass can pass its whole
        // option list and add descriptors for the rest.
        for (String name : optnames.split(" ")) {
            if (name.equals("H")) {
                l.add(new OptionDescriptor(name, "Add explicit hydrogens"));
            } else if (name.equals("-H")) {
                l.add(new OptionDescriptor(name, "Make hydrogens implicit"));
            }
        }
    }

    /**
     * Returns whether the option is among the options of the export.
     *
     * @return true when the option is given
     */
    protected boolean hasOption(String option) {
        // Tokens are split on commas and whitespace, so both "H,w200" and "H w200" contain H.
        // Matching is exact and case-sensitive.
        return Arrays.asList(options.split("[\\s,]+")).contains(option);
    }

    /**
     * Checks the options of the export.
     *
     * @throws IllegalArgumentException for an option other than "H", "-H" and the given ones
     */
    protected void checkOptions(String format, List<String> more) {
        // Only commas split the tokens here, and empty tokens from input such as "H,,-H" are
        // ignored.
        for (String o : options.split(",")) {
            if (!o.isEmpty() && !o.equals("H") && !o.equals("-H") && !more.contains(o)) {
                throw new IllegalArgumentException("Unknown " + format + " option: " + o);
            }
        }
    }

    /**
     * Returns the molecule with explicit hydrogens for option "H" or implicit ones for "-H".
     *
     * @return a converted copy, or the molecule itself when neither option is given
     */
    protected Molecule convertHydrogens(Molecule mol) {
        // When both H and -H are given, hasOption("H") is true, so explicit hydrogens are added.
        return hasOption("H") || hasOption("-H") ? CdkConverter.convertHydrogens(mol, hasOption("H")) : mol;
    }

    /**
     * Applies the generic options to a copy of the molecule before conversion.
     *
     * @return a copy of the molecule after the generic options, laid out in 2D when it has
     * no coordinates
     */
    protected Molecule preconvert(Molecule mol) {
        Molecule m = convertHydrogens(mol);
        // The reference comparison shows whether a conversion produced a new object. Only when it
        // did not is a clone made, so the returned molecule is never the caller's object.
        m = m == mol ? mol.clone() : m;
        // A dimension of 0 means the molecule has no coordinates. The 2D clean acts only on the
        // copy, giving it a layout.
        if (m.getDim() == 0) {
            Cleaner.clean(m, 2, null);
        }
        return m;
    }
}
