/*
 * Defines the transformation event types a reactor can log and the fixed message for each. The
 * logging methods have empty bodies and isActive always returns false, so no log entries are
 * recorded.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for message logging. Logging is currently inactive.
 */
class ReactorLogger {
    /**
     * Reactor log types
     */
    enum LogType {
        START, ADDATOM, REMOVEATOM, ADDBOND, REMOVEBOND, STEREO, HYDROGEN, ATOM_PROPERTY, FINISH
    }

    /**
     * Insertion-ordered by molecule key.
     */
    private final Map<Molecule, List<Molecule>> logs;
    List<Molecule> commonLogs = new ArrayList<>();
    private final boolean active = false;

    protected ReactorLogger() {
        logs = new LinkedHashMap<>();
    }

    void logAll(String message, Molecule m) {
    }

    void log(LogType lt, Molecule m) {
    }

    void log(String message, Molecule m) {
    }

    /**
     * Each of the nine constants has its own case, so the empty-string default is not reached for
     * a non-null value. A null argument throws NullPointerException at the switch.
     */
    String getValue(LogType lt) {
        switch (lt) {
            case START:
                return "Transformation has started";
            case ADDATOM:
                return "Atom has been added";
            case ADDBOND:
                return "Bond has been added";
            case HYDROGEN:
                return "Hydrogens changed";
            case REMOVEATOM:
                return "Atom has been removed";
            case REMOVEBOND:
                return "Bond has been removed";
            case STEREO:
                return "Stereo information has changed";
            case ATOM_PROPERTY:
                return "Atom property has changed";
            case FINISH:
                return "Transformation has finished";
            default:
                return "";
        }
    }

    boolean isActive() {
        return active;
    }
}
