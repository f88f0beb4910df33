/*
 * Stand-in for the course site, which can't be had here (not the site's code): a small HTTP server
 * on a loopback port that serves the files of one folder with their Content-Length (or chunked),
 * answers 404 for a path it holds no file for, and prints every request with its query
 * (PlayerActivity's view-point reports, "...&viewTime=N", among them). Tests and the README's
 * start use it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class CourseSite {

	/** Set, files are sent without a length (chunked), as a server that streams them does. */
	public boolean chunked = false;

	/** Every request's path and query, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;

	public CourseSite(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String request = exchange.getRequestURI().toString();
				requests.add(request);
				System.out.println("course site: " + exchange.getRequestMethod() + " " + request);
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, chunked ? 0 : file.length());
					OutputStream body = exchange.getResponseBody();
					Files.copy(file.toPath(), body);
					body.close();
				}
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The address of a file in the folder, e.g. url("a.mp4"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}
}
