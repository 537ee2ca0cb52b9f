/*
 * Serves files from rootDir with NanoHTTPD's SimpleWebServer, running each client on a cached
 * thread pool. serve(session) parks the session in a thread-local, copies headers and params into
 * Properties and calls the five-argument serve. That method takes the session back out and lets
 * SimpleWebServer answer it.
 */
package html5.game.wrapper.server;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NanoHTTPD's file server over rootDir, whose requests run on a pool of threads and all pass
 * through serve(uri, method, header, parms, files).
 */
public class NanoHTTPDPooled extends SimpleWebServer {

	/**
	 * Per thread, since each pool thread handles one session at a time.
	 */
	private final ThreadLocal<IHTTPSession> m_session = new ThreadLocal<IHTTPSession>();

	public NanoHTTPDPooled(int port, File rootDir) throws IOException {
		super(null, port, rootDir, true);
		setAsyncRunner(new AsyncRunner() {
			private final ExecutorService pool = Executors.newCachedThreadPool();
			// Synchronized because exec and closed run on different threads.
			private final List<ClientHandler> running = Collections
					.synchronizedList(new ArrayList<ClientHandler>());

			public void exec(ClientHandler client) {
				running.add(client);
				pool.execute(client);
			}

			public void closed(ClientHandler client) {
				running.remove(client);
			}

			public void closeAll() {
				// Iterates a copy so that closed() removing entries meanwhile cannot disturb the
				// loop.
				for (ClientHandler client : new ArrayList<ClientHandler>(running))
					client.close();
			}
		});
	}

	/**
	 * The port was given to the constructor.
	 */
	@Override
	public void start(int port) throws IOException {
		// Uses the library's socket read timeout and daemon threads.
		super.start(SOCKET_READ_TIMEOUT, true);
	}

	public void close() {
		stop();
	}

	@Override
	public Response serve(IHTTPSession session) {
		m_session.set(session);
		Properties header = new Properties();
		header.putAll(session.getHeaders());
		Properties parms = new Properties();
		parms.putAll(session.getParms());
		return serve(session.getUri(), session.getMethod().toString(), header,
				parms, new Properties());
	}

	/**
	 * Serves the request being answered from rootDir.
	 */
	public Response serve(String uri, String method, Properties header,
			Properties parms, Properties files) {
		return super.serve(m_session.get());
	}
}
