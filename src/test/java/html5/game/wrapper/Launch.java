package html5.game.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts HomePage under Robolectric (stubs/start.sh) and prints what the app does. The host plays
 * the WebView's page events, the page script's call and a touch, which Robolectric does not run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	private String shown = "";

	@Test
	public void start() throws Exception {
		final HomePage home = Host.launch().get();
		final TextView status = (TextView) home.findViewById(R.id.status);
		Host.waitFor(() -> {
			String now = status.getText() + " | WebView: " + AppTest.lastUrl(home);
			if (!now.equals(shown))
				System.out.println("splash: " + (shown = now));
			return Config.homePage.equals(AppTest.lastUrl(home));
		});
		AppTest.pageLoad(home, Config.homePage);
		System.out.println("page finished, splash: " + status.getText());
		((GameJSHandler) shadowOf(home.webview).getJavascriptInterface("app")).onScriptLoaded();
		Host.waitFor(() -> status.getText().equals(home.getString(R.string.touch_screen)));
		System.out.println("app.onScriptLoaded(), splash: " + status.getText());
		home.findViewById(R.id.logo).performClick();
		System.out.println("touched, game shown: " + (home.webview.getParent() != null));
		try (InputStream in = new URL(Config.homePage).openStream()) {
			System.out.println(Config.homePage + " returns:\n" + new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
