/*
 * Parses a license XML stream into License objects. readXML first rejects a system clock set
 * before the build time, then buffers the whole stream. It validates one copy against a bundled
 * XSD schema and parses the other with DOCTYPE and external entity handling switched off. The
 * License objects are built on a separate thread bounded by LICENSE_READ_TIME_LIMIT milliseconds,
 * so a slow build is abandoned and flagged as a timeout instead of blocking the caller. The limit
 * and the validator executor are static and shared by all readers.
 */
package beldetia.license;

import beldetia.common.util.StringTools;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads XML license file.
 */
class XMLReader {
    private static final Logger generalLogger = Logger.getLogger("cxl.license.general");
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    /**
     * Defaults to 10_000 ms; at class load it is replaced by CXN_LICENSE_TIMEOUT when that
     * variable is set and not blank.
     */
    static long LICENSE_READ_TIME_LIMIT = 10_000;
    static ConditionalExecutor executor = new SwitchedOffXercesEnvironment();

    static {
        // A non-numeric value is logged and rethrown, so class initialization fails and the first
        // use of the class raises ExceptionInInitializerError.
        try {
            String licenseTimeoutEnv = System.getenv("CXN_LICENSE_TIMEOUT");
            if (!StringTools.isBlank(licenseTimeoutEnv)) {
                LICENSE_READ_TIME_LIMIT = Long.parseLong(licenseTimeoutEnv);
            }
        } catch (NumberFormatException e) {
            generalLogger.log(Level.INFO, e, () -> "Exception while initializing" + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Reads {@code InputStream} and creates {@code License} objects from it.
     *
     * @param is      {@code InputStream} of an XML file
     * @return        list of license objects
     * @exception  Exception   if the license is not valid
     */
    public List<License> readXML(final InputStream is) throws Exception {
        // Runs before any input is read, so a wrong system clock fails with LicenseException
        // whatever the stream contains.
        checkDate(VersionInfo.getBuildTimestamp());

        // The input is read to its end into memory because validation and parsing each consume
        // their own stream over the same bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] content = baos.toByteArray();
        InputStream isCheck = new ByteArrayInputStream(content);
        InputStream isRead = new ByteArrayInputStream(content);

        // A validation failure throws before parsing, so only schema-valid content reaches the DOM
        // builder.
        checkLicense(isCheck);

        var docBuilderFactory = DocumentBuilderFactory.newInstance();
        // With doctype declarations disallowed, a document carrying a DOCTYPE fails to parse;
        // external entities and external DTD loading are also switched off.
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setXIncludeAware(false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(isRead);
        var root = doc.getDocumentElement();
        // A different root element gives null rather than an empty list, so callers must handle
        // both results.
        if (!root.getNodeName().equals("BeldeTia")) {
            return null;
        }

        var licenseNodes = root.getElementsByTagName("License");
        var licenses = new ArrayList<License>();

        // A LicenseProcessingException is logged and rethrown unchecked, which ends the worker
        // thread and passes the exception to the uncaught handler below.
        var runnable = (Runnable) () -> {
            try {
                buildLicenseObjects(licenseNodes, licenses);
            } catch (LicenseProcessingException e) {
                installLogger.log(Level.INFO, e, () -> " Can not build license object: " + e.getMessage());
                throw new RuntimeException(e);
            }
        };

        // The one-element array lets the handler, which runs on the worker thread, store the
        // failure for the calling thread to read after join.
        var exception = new Exception[1];
        var uceh = (Thread.UncaughtExceptionHandler) (t, e) -> exception[0] = new RuntimeException(e);

        var thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(uceh);
        thread.start();
        // Waits at most LICENSE_READ_TIME_LIMIT ms; per Thread.join, a limit of 0 would wait
        // indefinitely.
        thread.join(LICENSE_READ_TIME_LIMIT);

        // On timeout the worker is interrupted and the timeout flag is set, but nothing is thrown;
        // the returned list holds whatever licenses were added so far.
        if (thread.isAlive()) {
            thread.interrupt();
            LicenseExceptionHandler.getInstance().setLicenseVerificationHasTimeouted(true);
        } else if (exception[0] != null) {
            throw exception[0];
        }

        return licenses;
    }

    private static void buildLicenseObjects(NodeList licenseNodes, List<License> licenses)
            throws LicenseProcessingException {
        // Builds one License per matched node, in document order; getElementsByTagName searches
        // all descendants, so nested Field and Restriction elements count too.
        for (var i = 0; i < licenseNodes.getLength(); i++) {
            var licenseBuilder = License.builder();

            var licenseNode = licenseNodes.item(i);
            if (licenseNode.getNodeType() == Node.ELEMENT_NODE) {
                var licenseElement = (Element) licenseNode;

                // Fields
                var fieldList = licenseElement.getElementsByTagName("Field");
                for (var j = 0; j < fieldList.getLength(); j++) {
                    var field = fieldList.item(j);
                    if (field.getNodeType() == Node.ELEMENT_NODE) {
                        var fieldElement = (Element) field;
                        var name = fieldElement.getAttribute("Name");
                        var value = fieldElement.getAttribute("Value");
                        // getAttribute returns an empty string for an absent attribute, so a
                        // missing Value and an empty Value are both rejected, while the name
                        // itself may be empty.
                        if (value.isEmpty()) {
                            throw new LicenseProcessingException(
                                    "Malformed license: missing field value for name: " + name);
                        }
                        licenseBuilder.setField(name, value);
                    }
                }

                // Restrictions
                var resList = licenseElement.getElementsByTagName("Restriction");
                for (var j = 0; j < resList.getLength(); j++) {
                    var res = resList.item(j);
                    if (res.getNodeType() == Node.ELEMENT_NODE) {
                        var resElement = (Element) res;
                        var name = resElement.getAttribute("Name");
                        var value = resElement.getAttribute("Value");
                        if (value.isEmpty()) {
                            throw new LicenseProcessingException(
                                    "Malformed license: missing field value for name: " + name);
                        }
                        licenseBuilder.setRestriction(name, value);
                    }
                }

                // Signature
                var sigList = licenseElement.getElementsByTagName("Signature");
                // The signature is set only when exactly one Signature element exists; zero or
                // several leave it unset.
                if (sigList.getLength() == 1) {
                    var sig = sigList.item(0);
                    if (sig.getNodeType() == Node.ELEMENT_NODE) {
                        var signature = (Element) sig;
                        licenseBuilder.setSignature(signature.getAttribute("Value"));
                    }
                }
            }

            licenses.add(licenseBuilder.build());
        }
    }


    /**
     * Validates license file
     *
     * @param in InputStream of the license file
     * @throws Exception if the license file is not valid
     */
    private static void checkLicense(final InputStream in) throws Exception {
        try {
            Source license = new StreamSource(in);
            // The schema is loaded from the classpath through the class loader of XMLWriter, not
            // of this class.
            InputStream is = XMLWriter.class.getResourceAsStream("/beldetia/LicenseSchema-23.13.xsd");
            Source schemaFile = new StreamSource(is);
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(schemaFile);
            Validator validator = schema.newValidator();
            // These settings go through the shared executor rather than being applied directly; an
            // empty value permits no protocol for external DTD or schema access.
            executor.execute(() -> {
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            });
            validator.validate(license);
        } catch (Exception e) {
            generalLogger.log(Level.INFO, e, () -> "Validation of license file failed with: " + e.getMessage());
            throw new Exception("Validation of license file failed.", e);
        }
    }

    private static void checkDate(Date buildDate) {
        Date now = new Date();
        // A build timestamp later than the current system time means the clock is behind, so
        // reading stops here.
        if (now.before(buildDate)) {
            installLogger.warning(() -> "Invalid current date.");
            throw new LicenseException("Invalid current date.");
        } else {
            installLogger.config(() -> "Valid current date.");
        }
    }

}
