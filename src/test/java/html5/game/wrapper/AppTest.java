/*
 * Base for the Robolectric tests. Before each test the stubs/server tree is copied into a
 * temporary folder and served over HTTP on port 80, so a test can read or rewrite what is served.
 * After each test the activity, the server, the static player id and the Browser count are reset.
 */
package html5.game.wrapper;

import static org.robolectric.Shadows.shadowOf;

import html5.game.wrapper.server.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.androidpn.client.XmppManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Serves a copy of the game server's stand-in (stubs/server) on port 80, which the tests may
 * change, and launches HomePage against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File served;
	private HttpServer server;
	protected ActivityController<HomePage> controller;
	protected HomePage home;

	@Before
	public void serveStandIn() throws Exception {
		served = tmp.newFolder();
		Path from = Paths.get("stubs/server");
		// Files.walk lists a directory before its contents, so folders exist before files are
		// copied in.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = served.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(to);
				else
					Files.copy(path, to);
			}
		}
		server = new HttpServer(80, served, null);
		server.start(80);
	}

	/** Each test starts as a new process would: no screen started and no player id. */
	@After
	public void close() throws Exception {
		if (controller != null)
			controller.destroy();
		server.close();
		// Statics outlive a test in the same JVM, so they are cleared here.
		XmppManager.m_sid = null;
		Field count = Browser.class.getDeclaredField("m_count");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	protected void launch() {
		controller = Host.launch();
		home = controller.get();
	}

	protected void launchToHomePage() throws Exception {
		launch();
		// Returns once the splash has finished and the WebView's last loaded URL is the home page.
		Host.waitFor(() -> Config.homePage.equals(lastUrl(home)));
	}

	/** The home page's app object. */
	protected GameJSHandler app() {
		return (GameJSHandler) shadowOf(home.webview).getJavascriptInterface("app");
	}

	protected static String lastUrl(Browser browser) {
		return shadowOf(browser.webview).getLastLoadedUrl();
	}

	/** What the WebView does for a page that loads. */
	protected static void pageLoad(Browser browser, String url) {
		// Robolectric's WebView raises no page events, so the client is called directly, start
		// before finish.
		shadowOf(browser.webview).getWebViewClient().onPageStarted(browser.webview, url, null);
		shadowOf(browser.webview).getWebViewClient().onPageFinished(browser.webview, url);
	}

	protected String served(String path) throws Exception {
		return new String(Files.readAllBytes(new File(served, path).toPath()), "UTF-8");
	}

	/**
	 * Overwrites the file; its folder must already exist.
	 */
	protected void serve(String path, String text) throws Exception {
		Files.write(new File(served, path).toPath(), text.getBytes("UTF-8"));
	}
}
