/*
 * Stand-in for the NII crawl proxies, which cannot be had: a small HTTP server that answers from a folder of
 * stored pages laid out as FOLDER/HOST/PATH (a folder's page is its index.html), 404 for what it does not hold.
 * It takes NIIDownloader's requests, http://PROXY/HOST/PATH/, and, where the Host header names a folder, plain
 * requests for HOST/PATH, so it also serves as the web server of the local test sites.
 */
package niiproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class NIIProxyServer {

	/** Arguments: the port and the folder of stored pages. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File root) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":[0-9]*$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, new File(root, host).isDirectory() ? host + path : path);
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found\n".getBytes();
		int status = file.isFile() ? 200 : 404;
		System.out.println(status + " " + host + " " + path);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
