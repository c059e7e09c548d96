/*
 * Runs com.sun.net.httpserver on the loopback address with a cached thread pool; both contexts add
 * each request to the synchronized list before answering, and port 0 picks a free port that
 * getLink reports.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's servers, on localhost: serves the files of a folder over HTTP, from the
 * offset of a "Range: bytes=N-" request when one is sent, and takes newsletter subscriptions
 * (POST /subscribe with the form fields email and game). It prints each request.
 */
public class GameServer {
	
	private final HttpServer server;
	private final File root;
	// what was asked ("GET /x", "GET /x bytes=N-", "subscribe email game"), for tests to read
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	
	public GameServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/subscribe", this::subscribe);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
	
	public String getLink() {
		return "http://localhost:" + server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private void log(String request) {
		System.out.println("server: " + request);
		requests.add(request);
	}
	
	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		log(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// Takes the digits between "bytes=" and the first '-', so "bytes=100-" starts at offset
		// 100; an end offset, allowed by HTTP ranges, is ignored.
		long start = range == null ? 0 : Long.parseLong(range.substring(6, range.indexOf('-')));
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			if (start > 0) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (in.length() - 1) + "/" + in.length());
			}
			long length = in.length() - start;
			exchange.sendResponseHeaders(start > 0 ? 206 : 200, length > 0 ? length : -1);
			in.seek(start);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
	
	private void subscribe(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String field : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		String email = form.get("email");
		boolean taken = email != null && !email.isEmpty();
		if (taken) {
			log("subscribe " + email + " " + form.get("game"));
		}
		byte[] answer = (taken ? "subscribed" : "no e-mail address").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(taken ? 200 : 400, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
