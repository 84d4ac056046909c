package beldetia.struc;

/**
 * CIP stereo descriptors.
 */
public interface CIPStereoDescriptorIface {

    /** Descriptor values by kind of stereo element. */
    interface CIPValue {
        enum TetrahedralStereoIUPACValue { R, S, r, s, WIGGLY, NONE }

        enum CisTransStereoIUPACValue { E, Z, seqCis, seqTrans, WIGGLY, NONE }

        enum AxialStereoIUPACValue { M, P, m, p, WIGGLY, NONE }

        enum AtropStereoIUPACValue { M, P, m, p, WIGGLY, NONE }
    }
}
