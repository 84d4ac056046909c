/*
 * Turns axial and atropisomeric CIP descriptors into label text. Both create overloads map M, m, P
 * and p the same way, show a wiggly value as M/P and fall back to a question mark. The axial
 * overload returns bare parenthesized text, while the atropisomeric one wraps it in the same
 * italic, small markup used by the E/Z label.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.struc.CIPStereoDescriptorIface;

public final class MPStereoLabel {
    private MPStereoLabel() {
    }

    public static String create(CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue cipStereoIUPACValue) {
        String format;
        switch (cipStereoIUPACValue) {
            case M:
                format = "(M)";
                break;
            case m:
                format = "(m)";
                break;
            case P:
                format = "(P)";
                break;
            case p:
                format = "(p)";
                break;
            case WIGGLY:
                format = "(M/P)";
                break;
            // Any other axial value, for example an unknown one, still yields a visible "(?)"
            // rather than an empty label.
            default:
                format = "(?)";
        }
        return format;
    }

    public static String create(CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue cipStereoIUPACValue) {
        String format;
        switch (cipStereoIUPACValue) {
            case M:
                format = format("M");
                break;
            case m:
                format = format("m");
                break;
            case P:
                format = format("P");
                break;
            case p:
                format = format("p");
                break;
            case WIGGLY:
                format = format("M/P");
                break;
            default:
                format = format("?");
        }
        return format;
    }

    private static String format(String s) {
        return "\\italic\\small{(" + s + ")}";
    }
}
