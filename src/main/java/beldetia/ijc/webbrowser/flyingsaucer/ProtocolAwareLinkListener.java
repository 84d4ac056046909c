package beldetia.ijc.webbrowser.flyingsaucer;

import beldetia.ijc.webbrowser.api.WebBrowser;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

/**
 * Routes clicked links by URI scheme. A registered protocol handler is tried first, then the
 * default handler, then Flying Saucer's own navigation.
 */
public class ProtocolAwareLinkListener extends LinkListener {

    private final ConcurrentMap<String, WebBrowser.LinkHandler> protocolHandlers = Maps.newConcurrentMap();
    private volatile WebBrowser.LinkHandler defaultHandler;
    private static final Logger LOG = Logger.getLogger(ProtocolAwareLinkListener.class.getName());

    @Override
    public void linkClicked(BasicPanel panel, String linkString) {
        // The feedback environment lives only for this click. finish() runs on every path,
        // including a syntax error.
        final DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(
                NbBundle.getMessage(ProtocolAwareLinkListener.class, "MSG_displayingLink", linkString),
                false);
        try {
            final URI linkUri = getUri(panel.getURL(), linkString);
            handleUri(panel, linkUri);
        } catch (URISyntaxException ex) {
            final String msg = NbBundle.getMessage(ProtocolAwareLinkListener.class, "MSG_badLinkSyntax", linkString);
            LOG.log(Level.INFO, msg, ex);
            env.getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
            return;
        } finally {
            env.getFeedback().finish();
        }
    }

    /**
     * Resolves a potentially relative URI against a base.
     *
     * @param base The base URL
     * @param linkHref The potentially relative href, as found in the
     * {@code href} attribute of an A-tag.
     * @return An URI that may be absolute or relative.
     *
     * @throws URISyntaxException Thrown if {@code linkHref} is not valid.
     */
    private static URI getUri(URL base, String linkHref) throws URISyntaxException {
        try {
            // Resolving against the page URL turns relative hrefs into absolute ones. In the
            // fallback below, the href is parsed as it stands and stays unresolved.
            final URL linkURL = new URL(base, linkHref);
            return linkURL.toURI();
        } catch (MalformedURLException ex) {
            // this is possibly a URI with custom protocol and no available protocol
            // handler, e.g. things like mailto@...
            return new URI(linkHref);
        }
    }

    private void handleUri(BasicPanel panel, URI linkUri) {
        WebBrowser.LinkHandler handler = linkUri.getScheme() == null ? null : protocolHandlers.get(linkUri.getScheme());
        if (handler == null) {
            handler = defaultHandler;
        }

        if (handler == null) {
            // With no handler at all, the panel navigates to the resolved link itself.
            super.linkClicked(panel, linkUri.toString());
        } else {
            handler.onLink(linkUri);
        }
    }

    void setDefaultLinkHandler(WebBrowser.LinkHandler handler) {
        this.defaultHandler = handler;
    }

    void registerLinkHandler(String protocol, WebBrowser.LinkHandler handler) {
        // putIfAbsent keeps registration atomic. A duplicate protocol throws
        // IllegalStateException, and the first handler stays registered.
        Preconditions.checkState(protocolHandlers.putIfAbsent(protocol, handler) == null,
                "Expected only one handler per protocol, no replacing currently possible");
    }

}
