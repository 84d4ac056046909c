/*
 * Opens the browser found through ServiceLoader in a real JFrame and checks what its XHTMLPanel
 * shows: page text, painted colours, the error page, and where link clicks go. Setup writes a
 * stylesheet with a red background and a blue 20×20 PNG into a temp folder. A page that loaded its
 * resources can then be recognised by finding those exact colours in an offscreen paint. All Swing
 * access goes through invokeAndWait on the event dispatch thread. Because a page may not be shown
 * at once, each test polls with waitFor rather than asserting once. Link tests call
 * ProtocolAwareLinkListener directly instead of simulating mouse clicks.
 */
package beldetia.ijc.webbrowser.flyingsaucer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.ijc.webbrowser.api.WebBrowser;
import beldetia.ijc.webbrowser.spi.WebBrowserFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xhtmlrenderer.simple.XHTMLPanel;

/** Runs on a display (Xvfb in CI); skipped when headless. */
class FlyingSaucerBrowserTest {

    /**
     * The stylesheet's background colour and the dot image's fill, compared with pixels after the
     * alpha byte is masked off.
     */
    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;

    @TempDir
    Path dir;
    private WebBrowser browser;
    private JFrame frame;

    @BeforeEach
    void openBrowserInWindow() throws Exception {
        // Skips rather than fails without a display, because a JFrame cannot be shown in a
        // headless environment.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Files.writeString(dir.resolve("style.css"), "body { background-color: #ff0000 }");
        BufferedImage dot = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = dot.getGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 20, 20);
        ImageIO.write(dot, "png", dir.resolve("dot.png").toFile());
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first registered WebBrowserFactory, and orElseThrow fails setup if there
            // is none; the browser is created on the event dispatch thread like every Swing
            // component here.
            browser = ServiceLoader.load(WebBrowserFactory.class).findFirst().orElseThrow().createBrowser();
            frame = new JFrame();
            frame.add(browser.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // frame is still null when the assumption skipped setup, and AfterEach runs anyway.
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void showsLocalHtmlFileCleanedAndRendered() throws Exception {
        Path page = dir.resolve("page.html");
        // Uppercase tags, unquoted attributes and unclosed elements are not well-formed XHTML, so
        // this page shows only if the browser cleans it up first; the expected "Hellolocal page"
        // has no space because BR adds no text content.
        Files.writeString(page, "<HTML><HEAD><TITLE>Local</TITLE><LINK rel=stylesheet href=style.css>"
                + "<BODY><P>Hello<BR>local page<P><IMG src=dot.png width=20 height=20>");
        browser.setUrl(page.toUri().toURL());
        // Red proves that the linked stylesheet was resolved against the page's folder, and blue
        // proves that the image was loaded.
        waitFor(() -> text().contains("Hellolocal page") && painted(RED) && painted(BLUE));
    }

    @Test
    void showsErrorPageForMissingUrl() throws Exception {
        browser.setUrl(dir.resolve("missing.html").toUri().toURL());
        // The file is never written, so loading fails and the browser's error page text is
        // expected instead.
        waitFor(() -> text().contains("Page not available"));
    }

    @Test
    void setHTMLShowsTextWithItsResources() throws Exception {
        ((FlyingSaucerBrowser) browser).setHTML("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<link rel=\"stylesheet\" href=\"style.css\"/></head><body><p>Given text</p></body></html>",
                dir.resolve("given.html").toUri().toURL());
        // The second argument of setHTML serves as the base URL: style.css resolves against the
        // temp folder even though given.html itself does not exist.
        waitFor(() -> text().contains("Given text") && painted(RED));
    }

    @Test
    void linksGoToTheHandlerOfTheirScheme() throws Exception {
        List<URI> app = new ArrayList<>();
        List<URI> other = new ArrayList<>();
        browser.registerLinkHandler("app", app::add);
        browser.setDefaultLinkHandler(other::add);
        // A second handler for an already registered scheme is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> browser.registerLinkHandler("app", other::add));
        URL base = dir.resolve("page.html").toUri().toURL();
        ((FlyingSaucerBrowser) browser).setHTML("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                + "<p>links</p></body></html>", base);
        waitFor(() -> text().contains("links"));
        // click reads the panel's listeners, so it runs on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            click("app:open?id=1");
            click("mailto:someone@example.com");
            click("other.html#part");
            // a relative link without a scheme that java.net.URL cannot parse
            click("//example.com:port/");
            click("bad link");
        });
        // Only the app-scheme link reaches its handler, and it arrives unchanged.
        assertEquals(List.of(URI.create("app:open?id=1")), app);
        // Everything else goes to the default handler in click order: mailto as it is, the
        // relative link resolved against the base page, and the unparsable one as a plain URI.
        // "bad link" contains a space, which a URI does not allow, and it reaches neither handler.
        assertEquals(List.of(URI.create("mailto:someone@example.com"), base.toURI().resolve("other.html#part"),
                URI.create("//example.com:port/")), other);
    }

    @Test
    void linkWithoutHandlerShowsTheLinkedPage() throws Exception {
        // Bare fragments without html or body elements, which the browser must complete before
        // showing them.
        Files.writeString(dir.resolve("page.html"), "<P>First page");
        Files.writeString(dir.resolve("next.html"), "<P>Next page");
        browser.setUrl(dir.resolve("page.html").toUri().toURL());
        waitFor(() -> text().contains("First page"));
        // No handler is registered here, so the click falls through to loading the linked page
        // itself.
        SwingUtilities.invokeAndWait(() -> click("next.html"));
        waitFor(() -> text().contains("Next page"));
    }

    private void click(String link) {
        // Finds the ProtocolAwareLinkListener among the panel's mouse-tracking listeners and calls
        // linkClicked as a real click would; orElseThrow fails the test if the browser installed
        // none.
        XHTMLPanel panel = panel();
        ((ProtocolAwareLinkListener) panel.getMouseTrackingListeners().stream()
                .filter(l -> l instanceof ProtocolAwareLinkListener).findFirst().orElseThrow())
                .linkClicked(panel, link);
    }

    private XHTMLPanel panel() {
        // Relies on the browser component being a JScrollPane whose view is the XHTMLPanel; any
        // other layout fails with ClassCastException.
        return (XHTMLPanel) ((JScrollPane) browser.getComponent()).getViewport().getView();
    }

    private String text() {
        // Returns an empty string before any document is set, so conditions can be polled from the
        // start; the text content joins all text nodes, title included.
        return panel().getDocument() == null ? "" : panel().getDocument().getDocumentElement().getTextContent();
    }

    private boolean painted(int rgb) {
        XHTMLPanel panel = panel();
        // Paints the panel into an offscreen image of its current size and scans every pixel; a
        // panel of zero width or height would make BufferedImage throw.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB also returns an alpha byte, so masking with 0xffffff leaves only the
                // colour for comparison.
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Polls the condition on the event dispatch thread for up to 15 seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Carries the result out of the lambda that runs on the event dispatch thread, since a
        // lambda cannot assign a local variable.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // Checks the condition, then sleeps 100 ms, until 15 seconds have passed: about 150 checks
        // at most.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    done.set(condition.call());
                } catch (Exception ex) {
                    // Wrapped because a Runnable cannot throw a checked exception; invokeAndWait
                    // then rethrows it as InvocationTargetException, which ends the wait with an
                    // error.
                    throw new IllegalStateException(ex);
                }
            });
            if (done.get()) {
                return;
            }
        }
        fail("page not shown in time");
    }
}
