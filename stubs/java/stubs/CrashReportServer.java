package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-report server that GameApplication's ACRA sends to: accepts each report
 * (PUT or POST, any path), prints one line a report (method, path, the basic-auth user and the
 * exception line of the report's STACK_TRACE) and answers 201.
 * Run: java stubs.CrashReportServer PORT; a test points ACRA's formUri at it.
 */
public class CrashReportServer implements HttpHandler {
	/** one line a report received */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	public final HttpServer server;

	/** Starts on 127.0.0.1; port 0 picks a free port (server.getAddress().getPort()). */
	public CrashReportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if (!method.equals("PUT") && !method.equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String user = auth == null || !auth.startsWith("Basic ") ? ""
				: new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8").split(":", 2)[0];
		String exception;
		try {
			exception = new JSONObject(body).optString("STACK_TRACE").split("\n", 2)[0];
		} catch (JSONException e) {
			exception = "(no JSON report)";
		}
		String line = method + " " + exchange.getRequestURI().getPath() + " user=" + user + " " + exception;
		reports.add(line);
		System.out.println("crash report: " + line);
		byte[] answer = "{\"ok\":true}".getBytes("UTF-8");
		exchange.sendResponseHeaders(201, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		CrashReportServer stub = new CrashReportServer(Integer.parseInt(args[0]));
		System.out.println("crash reports at http://127.0.0.1:" + stub.server.getAddress().getPort() + "/");
	}
}
