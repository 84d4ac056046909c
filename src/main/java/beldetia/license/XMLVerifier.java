/*
 * Parses a license XML stream with XMLReader and keeps a license only when it has a non-empty
 * signature that SignatureVerifier accepts over its license data. A null result from the reader
 * becomes a LicenseProcessingException. A license whose signature fails is logged and skipped, not
 * thrown. The constructor only probes the SHA1WithDSA algorithm, so a missing provider fails when
 * the verifier is built rather than during verification.
 */
package beldetia.license;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads a license XML through {@link XMLReader} (schema check and parsing) and keeps only the
 * licenses whose signature is accepted by {@link SignatureVerifier}.
 */
class XMLVerifier {
    private static final Logger verifyLogger = Logger.getLogger("cxl.license.verify");

    /**
     * Creates a verifier after checking that the signature algorithm is there.
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is not available
     */
    XMLVerifier() throws NoSuchAlgorithmException {
        // The returned Signature instance is discarded; the call is made only for its
        // NoSuchAlgorithmException.
        Signature.getInstance("SHA1WithDSA");
    }

    /**
     * Reads the licenses of the stream and returns the ones with a valid signature. Licenses
     * without a signature or with a wrong one are left out.
     *
     * @param is the license XML
     * @return the verified licenses
     * @throws Exception if the XML cannot be read or breaks the schema
     */
    List<License> verifyXML(InputStream is) throws Exception {
        List<License> read = new XMLReader().readXML(is);
        // A null list from the reader is treated as a malformed document, not as zero licenses; an
        // empty list passes through and gives an empty result.
        if (read == null) {
            throw new LicenseProcessingException(LicenseProcessingException.XML_FORMING_EXCEPTION, null);
        }
        List<License> verified = new ArrayList<>();
        for (License license : read) {
            if (isSignatureValid(license)) {
                verified.add(license);
            } else {
                // The supplier form means the message string is only built when INFO logging is
                // enabled.
                verifyLogger.info(() -> "License signature is not valid, license is ignored: "
                        + license.getSoftware());
            }
        }
        return verified;
    }

    /**
     * Null and empty signatures are rejected before SignatureVerifier is called. A
     * SignatureException from it counts as invalid, while any other exception propagates out of
     * verifyXML.
     */
    private static boolean isSignatureValid(License license) throws Exception {
        String signature = license.getSignature();
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            return SignatureVerifier.verify(license.getLicenseData(), signature);
        } catch (SignatureException e) {
            return false;
        }
    }
}
