package beldetia.license;

/**
 * Type codes 1 to 4 choose the message text. Any other int still builds an exception, with the
 * general message.
 */
public class LicenseProcessingException extends Exception {

    /**
     * Type of {@link LicenseProcessingException} if forming XML file is not well.
     */
    public static final int XML_FORMING_EXCEPTION = 1;

    /**
     * Type of {@link LicenseProcessingException} if an IO exception occurs while reading the license file.
     */
    public static final int IO_EXCEPTION = 2;

    /**
     * Type of {@link LicenseProcessingException} if license file is not found on a given location.
     */
    public static final int BAD_LOCATION_EXCEPTION = 3;

    /**
     * Type of {@link LicenseProcessingException} if some of the required java cryptography algorithms are not available.
     */
    public static final int NO_CRYPTOGRAPHY_ALG_EXCEPTION = 4;

    private static final String XML_FORMING_MESSAGE = "The license is not a well-formed xml";
    private static final String GENERAL_MESSAGE = "License processing problem occurred";
    private static final String IO_MESSAGE = "License reading problem occurred";
    private static final String BAD_LOCATION_MESSAGE = "License is not found";
    private static final String NO_CRYPTOGRAPHY_ALG_MESSAGE = "Fatal error - required java cryptography algorithm is not available.";

    /**
     * Creates {@link LicenseProcessingException} with message and an exception type.
     *
     * @param type Type of the exception
     * @param ex the cause
     */
    public LicenseProcessingException(int type, Exception ex) {
        // With no path the message ends with a period, e.g. type 2 gives "License reading problem
        // occurred.".
        super(getMessage(type, null), ex);
    }

    /**
     * Creates {@link LicenseProcessingException} with message and an exception type and licensePath
     *
     * @param type Type of the exception
     * @param ex the cause
     * @param licensePath path of the license, appended to the message
     */
    public LicenseProcessingException(int type, Exception ex, String licensePath) {
        // With a path the message ends with ": " and the path, e.g. type 3 with "/opt/license.cxl"
        // gives "License is not found: /opt/license.cxl". A null path gives the period form.
        super(getMessage(type, licensePath), ex);
    }

    /**
     *  Creates {@link LicenseProcessingException} with message and missing XML tag message
     *
     *  @param missingXMLTagMessage the message of the exception
     */
    public LicenseProcessingException(String missingXMLTagMessage) {
        // The text is used as given. No type prefix, period or path is added, and there is no
        // cause.
        super(missingXMLTagMessage);
    }

    /**
     * Builds "<type text>" plus either "." or ": <path>". The switch needs a break on each case so
     * the texts do not run together.
     */
    private static String getMessage(int type, String licensePath)
        {
            StringBuilder sb = new StringBuilder();
            switch (type)
            {
                case XML_FORMING_EXCEPTION:
                    sb.append(XML_FORMING_MESSAGE);
                    break;
                case IO_EXCEPTION:
                    sb.append(IO_MESSAGE);
                    break;
                case BAD_LOCATION_EXCEPTION:
                    sb.append(BAD_LOCATION_MESSAGE);
                    break;
                case NO_CRYPTOGRAPHY_ALG_EXCEPTION:
                    sb.append(NO_CRYPTOGRAPHY_ALG_MESSAGE);
                    break;
                default:
                    sb.append(GENERAL_MESSAGE);
                    break;
            }

            appendPath(sb, licensePath);
            return sb.toString();
        }

    private static void appendPath(StringBuilder stringBuilder, String licensePath) 
    {
        if (licensePath == null)
        {
            stringBuilder.append(".");
        }
        else
        {
            stringBuilder.append(": ");
            stringBuilder.append(licensePath);
        }
    }
}
