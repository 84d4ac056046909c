/*
 * Prints "licensed" or the LicenseException message on standard output for the parent test to
 * read; setSoftwareInformation is called before checkLicense, so the argument's product is in
 * place when the check runs.
 */
package beldetia.license;

/**
 * Run in a child JVM by {@link RemoteLicenseServerTest}, whose environment names the licence
 * server: checks "Reactor" and prints the outcome. An argument is passed on as the product of the
 * software information.
 */
public class LicenseCheckRun {

    public static void main(String[] args) {
        LicenseHandler handler = LicenseHandler.getInstance();
        if (args.length > 0) {
            handler.setSoftwareInformation("Beldetia", args[0]);
        }
        try {
            handler.checkLicense("Reactor");
            System.out.println("licensed");
        } catch (LicenseException e) {
            System.out.println(e.getMessage());
        }
    }
}
