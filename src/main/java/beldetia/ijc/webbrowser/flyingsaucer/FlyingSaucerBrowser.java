/*
 * Presents a Flying Saucer XHTMLPanel inside a borderless scroll pane as a WebBrowser, fetching
 * pages and resources through a UserAgent. setUrl and setHTML record currentURL and start
 * rendering on the AWT thread. The UserAgent later calls back either to re-render once loading
 * settles or to show the error page. Link clicks go to a ProtocolAwareLinkListener that takes the
 * place of the panel's own LinkListener, so per-protocol and default handlers are consulted before
 * normal navigation.
 */
package beldetia.ijc.webbrowser.flyingsaucer;

import beldetia.ijc.webbrowser.api.WebBrowser;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.ui.UIUtilities;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ScrollPaneConstants;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.xhtmlrenderer.extend.TextRenderer;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.FSMouseListener;
import org.xhtmlrenderer.swing.LinkListener;

public class FlyingSaucerBrowser implements WebBrowser {

    private static final Logger LOG = Logger.getLogger(FlyingSaucerBrowser.class.getName());

    // all fields must be accessed on event dispatch thread
    private final XHTMLPanel component;
    private final FSScrollPane scrollPane;
    private final UserAgent userAgent;
    private final ProtocolAwareLinkListener linkListener = new ProtocolAwareLinkListener();
    @GuardedBy("EventQueue")
    private URL currentURL;
    /**
     * Starts as the bundle's default error page; registerErrorPage replaces it, and
     * setDefaultErrorMessage renders whatever value it holds at that moment.
     */
    private String errorPage = NbBundle.getMessage(FlyingSaucerBrowser.class, "ERR_defaultHTML");

    public FlyingSaucerBrowser() {
        // The constructor builds Swing components and installs callbacks that touch them, so it
        // must run on the event dispatch thread.
        UIUtilities.checkEDT();
        // Loading is asynchronous: the page first renders with placeholders. Once no loads remain,
        // loadingFinished re-renders currentURL (or, after setHTML, the shown document) so the
        // cached resources are picked up. Both callbacks are posted through EventQueue.invokeLater.
        userAgent = new UserAgent(new UserAgent.BrowserCallback() {

            @Override
            public void loadingFinished() {
                UIUtilities.checkEDT();
                // component is assigned only after this callback object is built, but the callback
                // runs later, after construction has finished.
                if (currentURL == null) {
                    component.reloadDocument(component.getDocument());
                } else {
                    component.reloadDocument(currentURL.toExternalForm());
                }
            }

            @Override
            public void errorHappened() {
                // After setHTML, currentURL is null, so the logged message is formatted with a
                // null URL.
                setDefaultErrorMessage(currentURL == null ? null : currentURL.toExternalForm(), null);
            }
        });
        component = new XHTMLPanel(userAgent) {

            @Override
            protected void setDocumentRelative(String filename) {
                // A link the panel follows itself becomes the URL that loadingFinished re-renders.
                super.setDocumentRelative(filename);
                currentURL = getURL();
            }
        };
        //Swap the LinkListener to our own listener
        for (Object oldListener : component.getMouseTrackingListeners()) {
            if (oldListener instanceof LinkListener) {
                component.removeMouseTrackingListener((FSMouseListener) oldListener);
            }
        }
        component.addMouseTrackingListener(linkListener);

        final TextRenderer renderer = component.getSharedContext().getTextRenderer();
        if (renderer != null) {
            // A threshold of 0 applies text smoothing to every font size.
            renderer.setSmoothingThreshold(0);
        }
        scrollPane = new FSScrollPane(component);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    @Override
    public Component getComponent() {
        return scrollPane;
    }

    @Override
    public void setUrl(final URL url) {
        // A null URL is rejected at once on the caller's thread, before any work is posted.
        Preconditions.checkNotNull(url, "url");

        UIUtilities.invokeInAwtOrLater(new Runnable() {

            @Override
            public void run() {
                try {
                    // Setting this before setDocument lets a later loadingFinished reload this
                    // URL, and lets an error report name it.
                    currentURL = url;
                    component.setDocument(url.toExternalForm());
                } catch (Exception ex) {
                    setDefaultErrorMessage(url.toExternalForm(), ex);
                }
            }
        });
    }

    @VisibleForTesting
    URL getUrl() {
        // Reads the panel's own URL, which can differ from currentURL, for example after setHTML,
        // where currentURL is null.
        return component.getURL();
    }

    @VisibleForTesting
    static String getErrorMsg(String url) {
        return NbBundle.getMessage(FlyingSaucerBrowser.class, "ERR_displayURL", url);
    }

    public void setHTML(final String contents, final URL baseUrl) {
        try {
            // A relative base URL fails with IllegalStateException and a null one with
            // NullPointerException, both on the caller's thread. A URL that is not a valid URI is
            // rethrown unchecked.
            Preconditions.checkState(baseUrl.toURI().isAbsolute());
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }

        UIUtilities.invokeInAwtOrLater(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null currentURL makes loadingFinished reload the document already shown
                    // instead of fetching a URL.
                    currentURL = null;
                    component.setDocumentFromString(contents, baseUrl.toExternalForm(), new XhtmlNamespaceHandler());
                } catch (Exception ex) {
                    LOG.log(Level.INFO, "Error when rendering page", ex);
                    setDefaultErrorMessage(null, ex);
                }
            }
        });
    }

    @Override
    public void registerErrorPage(String xhtmlPage) {
        errorPage = xhtmlPage;
    }

    @Override
    public void registerLinkHandler(String protocol, LinkHandler handler) {
        // A second handler for the same protocol is refused with IllegalStateException, and the
        // first handler stays.
        linkListener.registerLinkHandler(protocol, handler);
    }

    @Override
    public void setDefaultLinkHandler(LinkHandler handler) {
        // A null handler is rejected here, so once set, the default handler can only be replaced,
        // never cleared.
        linkListener.setDefaultLinkHandler(Preconditions.checkNotNull(handler));
    }

    /**
     * Shows the registered error page and logs the problem.
     *
     * @param problematicUrl The URL whose loading caused the problem.
     */
    private void setDefaultErrorMessage(final String problematicUrl, Throwable cause) {
        // Callers reach this on the AWT thread: from the posted rendering runnables, or from
        // errorHappened, which UserAgent delivers through invokeLater.
        UIUtilities.checkEDT();
        try {
            // Uses the process working directory as a file URL base, so relative references in the
            // error page resolve against it.
            component.setDocumentFromString(errorPage, new File(".").getAbsoluteFile().toURI().toURL().toExternalForm(), new XhtmlNamespaceHandler());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Runs even when the error page itself fails to render, so the original problem is
            // always logged.
            LOG.log(Level.INFO, getErrorMsg(problematicUrl), cause);
        }
    }

}
