/*
 * Turns a tetrahedral CIP descriptor into plain parenthesized label text with no markup wrapper,
 * such as "(R)", or "(R/S)" for a wiggly value.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.struc.CIPStereoDescriptorIface;

public class RSStereoLabel {
    private RSStereoLabel() {
    }

    public static String create(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue cipStereoIUPACValue, boolean allPossible) {
        String format;
        switch (cipStereoIUPACValue) {
            case R:
                format = format("R");
                break;
            case S:
                format = format("S");
                break;
            case r:
                format = format("r");
                break;
            case s:
                format = format("s");
                break;
            case WIGGLY:
                format = format("R/S");
                break;
            default:
                // For any other value, the allPossible flag decides between showing "(?)" and
                // showing nothing at all.
                format = allPossible ? format("?") : "";
        }
        return format;
    }

    private static String format(String s) {
        return "(" + s + ")";
    }
}
