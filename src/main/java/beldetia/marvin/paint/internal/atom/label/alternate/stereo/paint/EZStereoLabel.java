/*
 * Turns a cis/trans CIP descriptor for a bond into the label text shown beside it. E, Z and wiggly
 * values get parenthesized text inside an italic, small markup wrapper, seqCis and seqTrans get no
 * label, and any other value gets a question mark.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.marvin.paint.internal.bond.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;

public final class EZStereoLabel {
    private EZStereoLabel() {
    }

    public static String create(CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue cipStereoIUPACValue, MolBond molBond) {
        // Query-like bonds get the question-mark label whatever the descriptor is.
        if (BondType.isQueryLike(molBond)) {
            return forQuery();
        }
        String format;
        switch (cipStereoIUPACValue) {
            case E:
                format = format("E");
                break;
            case Z:
                format = format("Z");
                break;
            case seqCis:
            case seqTrans:
                format = "";
                break;
            case WIGGLY:
                format = format("E/Z");
                break;
            default:
                format = format("?");
        }
        return format;
    }

    private static String format(String s) {
        return "\\italic\\small{(" + s + ")}";
    }

    private static String forQuery() {
        return format("?");
    }
}
