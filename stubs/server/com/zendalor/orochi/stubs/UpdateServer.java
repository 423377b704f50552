// Stand-in for the game's update and push server, which is not to be had here: a small HTTP
// server on loopback, on the JDK's com.sun.net.httpserver.
package com.zendalor.orochi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A path given an answer (the version check's /vc, the push address) checks the query's sign,
 * "&sign=" + the hex MD5 of the parameters before it followed by the path's key, and answers the
 * document given for it; a wrong or missing sign answers responsecode 5. Any other path serves
 * the file of that name from the folder, honouring "Range: bytes=N-" with 206.
 */
public class UpdateServer {
	public static final int DEFAULT_PORT = 30000;
	private static final String SIGN_ERROR = "<VerCheckResult><responsecode>5</responsecode></VerCheckResult>";

	private final HttpServer server;
	private final File folder;
	private final Map<String, String[]> answers = new ConcurrentHashMap<String, String[]>();

	/** Each request, as its address (path and query) and, where it asked for one, its Range. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Port 0 takes a free one. */
	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** path answers document to a query signed with key (such as "&key=..."). */
	public void answer(String path, String key, String document) {
		answers.put(path, new String[] {key, document});
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		String address = exchange.getRequestURI().toString();
		requests.add(range == null ? address : address + " " + range);
		String[] answer = answers.get(path);
		if (answer != null) {
			String query = exchange.getRequestURI().getRawQuery();
			int sign = query == null ? -1 : query.lastIndexOf("&sign=");
			boolean signed = sign >= 0 && query.substring(sign + 6).equals(md5(query.substring(0, sign) + answer[0]));
			send(exchange, 200, (signed ? answer[1] : SIGN_ERROR).getBytes("UTF-8"));
			return;
		}
		File file = new File(folder, path);
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		long start = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] body = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(body);
			send(exchange, start > 0 ? 206 : 200, body);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
