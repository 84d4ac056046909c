/*
 * Declares the CIP descriptor values for tetrahedral, cis/trans, axial and atropisomeric stereo
 * elements, each kind with its own enum.
 */
package beldetia.struc;

/**
 * CIP stereo descriptors.
 */
public interface CIPStereoDescriptorIface {

    /** Descriptor values by kind of stereo element. */
    interface CIPValue {
        enum TetrahedralStereoIUPACValue { R, S, r, s, WIGGLY }

        enum CisTransStereoIUPACValue { E, Z, seqCis, seqTrans, WIGGLY }

        enum AxialStereoIUPACValue { M, P, m, p, WIGGLY }

        enum AtropStereoIUPACValue { M, P, m, p, WIGGLY }
    }
}
