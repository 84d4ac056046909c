/*
 * Turns the command-line argument into a URL, falling back to a file path. On the Swing event
 * thread it then loads the first WebBrowserFactory provider, puts its component into an 800 by 600
 * window and points it at the URL. All Swing work happens inside invokeLater, so main returns at
 * once, and the window's EXIT_ON_CLOSE ends the program.
 */
package beldetia.ijc.webbrowser.example;

import beldetia.ijc.webbrowser.api.WebBrowser;
import beldetia.ijc.webbrowser.spi.WebBrowserFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ServiceLoader;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Example that does the host's part: finds the browser factory through the SPI, opens the
 * browser in a window and shows the page given on the command line (a URL or a file path).
 */
public class ShowPage {

    public static void main(String[] args) throws Exception {
        final URL page = toUrl(args[0]);
        SwingUtilities.invokeLater(() -> {
            // orElseThrow throws NoSuchElementException on the event thread if no provider is on
            // the class path.
            WebBrowserFactory factory = ServiceLoader.load(WebBrowserFactory.class).findFirst().orElseThrow();
            WebBrowser browser = factory.createBrowser();
            JFrame frame = new JFrame(page.toExternalForm());
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.add(browser.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
            browser.setUrl(page);
        });
    }

    private static URL toUrl(String arg) throws MalformedURLException {
        try {
            return new URL(arg);
        } catch (MalformedURLException ex) {
            // Text that new URL rejects, such as a path without a scheme, is resolved against the
            // working directory; for example docs/a.html becomes a file: URL of its absolute path.
            return new File(arg).getAbsoluteFile().toURI().toURL();
        }
    }
}
