package html5.game.wrapper;

import android.webkit.WebChromeClient;

/**
 * Setting a chrome client gives the page its alert and confirm dialogs.
 */
public class SpecialWebChromeClient extends WebChromeClient {

	private Browser browser;

	public SpecialWebChromeClient(Browser browser) {
		this.browser = browser;
	}
}
