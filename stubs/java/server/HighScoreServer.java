package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server: answers /cycles/cycles the way the game reads it,
 * with each track's ten best times kept in memory. Run it with the port as its argument.
 */
public class HighScoreServer {
	static final int MAX_ENTRIES = 10;

	/** Per track name, entries of name and time, best (lowest) time first. */
	private final Map<String, List<Object[]>> lists = new HashMap<>();

	public static void main(String[] args) throws IOException {
		new HighScoreServer().listen(Integer.parseInt(args[0]));
	}

	/** Serves on 127.0.0.1 at this port (0 for any free one). */
	public HttpServer listen(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/cycles/cycles", this::handle);
		http.start();
		return http;
	}

	/** Stores the entry if it makes the track's ten best; tells whether it did. */
	public synchronized boolean add(String track, String name, int time) {
		List<Object[]> list = list(track);
		int place = 0;
		while (place < list.size() && (Integer) list.get(place)[1] <= time) place++;
		if (place == MAX_ENTRIES) return false;
		list.add(place, new Object[] { name, time });
		if (list.size() > MAX_ENTRIES) list.remove(MAX_ENTRIES);
		return true;
	}

	public synchronized List<Object[]> list(String track) {
		return lists.computeIfAbsent(track, t -> new ArrayList<>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String action = params.get("action");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (action == null) {
			// The web form's request: a plain-text echo of what it passed.
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			body.write(String.valueOf(query).getBytes(StandardCharsets.UTF_8));
		} else {
			String track = params.get("trackName");
			DataOutputStream out = new DataOutputStream(body);
			if ("addEntry".equals(action) && !add(track, params.get("nickName"), Integer.parseInt(params.get("time")))) {
				out.writeUTF("-1");
			} else {
				List<Object[]> list = list(track);
				out.writeUTF(String.valueOf(list.size()));
				for (Object[] entry : list) {
					out.writeUTF((String) entry[0]);
					out.writeUTF(String.valueOf(entry[1]));
				}
			}
			out.writeUTF("EOT");
		}
		exchange.sendResponseHeaders(200, body.size());
		OutputStream response = exchange.getResponseBody();
		body.writeTo(response);
		response.close();
	}
}
