package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote configuration server: serves a key=value file at
 * http://127.0.0.1:PORT/config (R.string.config_url uses port 8431).
 * Run: java stubs.ConfigServer PORT FILE, e.g. 8431 stubs/config.properties.
 */
public class ConfigServer {

	/** Starts serving the file; port 0 picks a free port (server.getAddress().getPort()). */
	public static HttpServer start(int port, final File file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/config", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(file.exists() ? 200 : 404, body.length > 0 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("configuration " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/config");
	}
}
