/*
 * Hands the WebView's page-start and page-finish events on to Browser, after the stock handling.
 */
package html5.game.wrapper;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SpecialWebViewClient extends WebViewClient {

	private Browser browser;

	public SpecialWebViewClient(Browser browser) {
		this.browser = browser;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Browser gets the URL of each page start, such as the next.html load in PageTest that
		// shows the loading bar.
		browser.startLoadDocument(url);
	}

	/**
	 * A load that Browser.stopLoading() stopped does not count as finished.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!browser.stopLoading)
			browser.endLoadDocument();
	}
}
