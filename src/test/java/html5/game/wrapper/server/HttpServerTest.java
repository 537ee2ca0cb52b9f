/*
 * Tests the HTTP server against temporary folders. create(root) serves a folder's files on port
 * 8080 with a content type and a 404 for absent paths, and close releases the port. create returns
 * null when the port is already taken. A request handler passed to the constructor answers in
 * place of the files and receives the uri, method and query parameters.
 */
package html5.game.wrapper.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.iki.elonen.NanoHTTPD;

public class HttpServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only opens the connection; the request is sent when a response method such as getContentType
	 * or getResponseCode is first called.
	 */
	private static HttpURLConnection get(int port, String path) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
	}

	@Test
	public void servesTheFolderAndFreesThePortOnClose() throws Exception {
		File root = tmp.newFolder();
		Files.write(new File(root, "fifa.html").toPath(), "<html>".getBytes());
		HttpServer server = HttpServer.create(root);
		HttpURLConnection page = get(8080, "/fifa.html");
		assertEquals("text/html", page.getContentType());
		try (InputStream in = page.getInputStream()) {
			assertEquals("<html>", new String(in.readAllBytes()));
		}
		assertEquals(404, get(8080, "/missing.js").getResponseCode());
		server.close();
		// Binding 8080 again throws if close left the port bound, so this line is the check that
		// the port was freed.
		new ServerSocket(8080).close();
	}

	@Test
	public void aBusyPortGivesNoServer() throws Exception {
		try (ServerSocket busy = new ServerSocket(8080)) {
			// The open socket already holds 8080, so create cannot bind and must return null; the
			// try closes the socket afterwards.
			assertNull(HttpServer.create(tmp.getRoot()));
		}
	}

	@Test
	public void aRequestHandlerAnswersInsteadOfTheFiles() throws Exception {
		HttpServer server = new HttpServer(8081, tmp.getRoot(), (uri, method, header, parms, files) ->
				NanoHTTPD.newFixedLengthResponse(uri + " " + method + " " + parms.getProperty("a")));
		server.start(8081);
		// For "/x?a=1" the handler gets uri "/x", method GET and parameter a=1, so the body reads
		// "/x GET 1".
		try (InputStream in = get(8081, "/x?a=1").getInputStream()) {
			assertEquals("/x GET 1", new String(in.readAllBytes()));
		} finally {
			// Closing in finally frees 8081 even when the assertion fails.
			server.close();
		}
	}
}
