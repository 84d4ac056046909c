/*
 * Defines a single-method interface whose implementations supply new WebBrowser instances.
 */
package beldetia.ijc.webbrowser.spi;

import beldetia.ijc.webbrowser.api.WebBrowser;

public interface WebBrowserFactory {

	public WebBrowser createBrowser();
	
}
