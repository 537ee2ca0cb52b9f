/*
 * Runs a NanoHTTPDPooled server on port 8080 rooted at a directory, sending each request to a
 * RequestHandler when one is set, or to the base class's serve otherwise.
 */
package html5.game.wrapper.server;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class HttpServer extends NanoHTTPDPooled {

	public interface RequestHandler {
		public Response onRequestReceived(String uri, String method,
				Properties header, Properties parms, Properties files);
	}

	private static final int serverPort = 8080;

	/**
	 * The handler passed here is null, so servers from this factory always use the base serve; a
	 * failure to construct or start returns null instead of throwing.
	 */
	public static HttpServer create(File rootDir) {
		HttpServer tempHttp = null;
		try {
			tempHttp = new HttpServer(serverPort, rootDir, null);
			tempHttp.start(serverPort);
		} catch (Exception e) {
			tempHttp = null;
		}
		return tempHttp;
	}

	private RequestHandler m_requestHandler;

	public HttpServer(int port, File rootDir, RequestHandler handler)
			throws IOException {
		super(port, rootDir);
		m_requestHandler = handler;
	}

	public RequestHandler getRequestHandler() {
		return m_requestHandler;
	}

	public Response serve(String uri, String method, Properties header,
			Properties parms, Properties files) {
		if (m_requestHandler != null) {
			return m_requestHandler.onRequestReceived(uri, method, header,
					parms, files);
		} else {
			return super.serve(uri, method, header, parms, files);
		}
	}

}
